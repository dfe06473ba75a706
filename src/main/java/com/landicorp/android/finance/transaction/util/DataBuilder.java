/*
 * Holds one object, either given to forData or created by name in createData, and sets its
 * properties through public setters found by reflection.
 */
package com.landicorp.android.finance.transaction.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataBuilder{
	private Class<?> clazz;
	private Object obj;
	
	public static DataBuilder forData(Object obj){
		DataBuilder builder = new DataBuilder();
		builder.clazz = obj.getClass();
		builder.obj = obj;
		return builder;
	}
	
	public Object createData(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException{
		clazz = Class.forName(className);
		obj = clazz.newInstance();
		return obj;
	}
	
	public void setMember(String member, Object value) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		// Member amount becomes setAmount, looked up by the value's exact class, or by String when
		// the value is null.
		Method m = clazz.getMethod("set" + member.substring(0, 1).toUpperCase() + member.substring(1, member.length()), value == null ? String.class : value.getClass());
		m.invoke(obj, value);
	}
}
