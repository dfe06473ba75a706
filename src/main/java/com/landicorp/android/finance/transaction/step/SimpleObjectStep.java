/*
 * Runs a step by reflection. It loads the configured class by name and creates a fresh instance
 * through its no-argument constructor on every execution. It then calls a public method that takes
 * a TransactionContext, named "execute" unless changed. The string form of the method's return
 * value becomes the result name passed to finish, with null mapped to "success". Any listed
 * reflection failure, including an exception thrown by the target method, is printed, and the step
 * ends through exception() instead. setTargetClass must be called before execution.
 */
package com.landicorp.android.finance.transaction.step;

import com.landicorp.android.finance.transaction.TransactionContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SimpleObjectStep extends AbstractStep{

	private String className;
	private String methodName;
	public SimpleObjectStep(String stepId,String fieldId,boolean isAnonymous) {
		super(stepId, fieldId,isAnonymous);
		methodName = "execute";
	}

	public void setTargetClass(String classFullName) {
		// Blank names such as all spaces are rejected, but an accepted name is stored untrimmed.
		if(classFullName.trim().length() == 0)
			throw new IllegalArgumentException("class属性不为空!");
		this.className = classFullName;
	}

	public void setTargetMethod(String methodName) {
		// Null keeps the default method name, whereas a blank name throws.
		if(methodName == null)
			return;
		if(methodName.trim().length() == 0)
			throw new IllegalArgumentException("method属性不为空!");
		this.methodName = methodName;
	}

	@Override
	public void onExecute(TransactionContext context) {
		try {
			Class<?> cls = getTargetClass();
			Object obj = newTarget(cls);
			Method method = getExcuteMethod(cls);
			// An exception thrown inside the target method arrives wrapped in
			// InvocationTargetException and is caught below.
			Object success = method.invoke(obj, new Object[]{context});
			if(success == null)
				success = "success";
			finish(success.toString());
			// Returning here keeps successful runs away from the exception() call after the catch
			// blocks.
			return;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		exception();
		return;
	}

	private Object newTarget(Class<?> cls) throws IllegalAccessException, InstantiationException{
		return cls.newInstance();
	}

	private Class<?> getTargetClass() throws ClassNotFoundException{
		return Class.forName(className);
	}

	private Method getExcuteMethod(Class<?> cls) throws SecurityException, NoSuchMethodException{
		// getMethod finds only public methods, inherited ones included, whose single parameter
		// type is exactly TransactionContext.
		return cls.getMethod(methodName,new Class<?>[]{TransactionContext.class});
	}
}
