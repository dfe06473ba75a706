/*
 * Static reflection helpers for data objects: assign a declared field directly, list the names of
 * declared String fields, collect getter results as name and string pairs, and create instances by
 * class or class name. The overloads taking a Class check that the object is an instance of it, so
 * passing a superclass reaches fields declared there. Field assignment and creation report failure
 * by returning false or null instead of throwing, while getStringMembers passes exceptions from
 * invoked getters up.
 */
package com.landicorp.android.finance.transaction.util;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DataFactory {
	
	/**
	 * 用给定的值对Object的指定字段赋值。类型必须匹配
	 * @param target 指定值的Object
	 * @param fieldName 字段名
	 * @param value 指定的值
	 * @return 是否成功
	 */
	public static boolean setMemberValue(Object target, String fieldName, Object value){
		return setMemberValue(target.getClass(), target, fieldName, value);
	}
	
	/**
	 * 用给定的值对Object的指定字段赋值。类型必须匹配
	 * @param targetClass 指定类型的Class
	 * @param target 指定值的Object
	 * @param fieldName 字段名
	 * @param value 指定的值
	 * @return 是否成功
	 */
	public static boolean setMemberValue(Class<?> targetClass, Object target, String fieldName, Object value){
		// Returns false without touching the object when it is not an instance of targetClass,
		// which includes a null target.
		if(targetClass.isInstance(target) == false){
			return false;
		}
		try {
			Field field = targetClass.getDeclaredField(fieldName);
			// Types are compared by their printed form, so the field's declared type must equal
			// the value's exact class: an Integer value fits an Integer field but not an int or
			// Number field. A null value skips this check.
			if(value != null && field.getGenericType().toString().equals("class " + value.getClass().getName()) == false){
				return false;
			}
			// A field that is not accessible is opened for the assignment and made inaccessible
			// again afterwards; an accessible one is set as it is.
			if(field.isAccessible() == false){
				field.setAccessible(true);
				field.set(target, value);
				field.setAccessible(false);
			}else{
				field.set(target, value);
			}
			return true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		} 
		return false;
	}
	
	/**
	 * 获取所有定义为String的字段名
	 * @param object
	 * @return 该Object所有定义为String的字段名
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static List<String> getDeclaredStringMemberNames(Object object) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		List<String> results = new ArrayList<String>();
		for(Field field : object.getClass().getDeclaredFields()){
			// Matches only fields declared exactly as String, and only those of the object's own
			// class, since getDeclaredFields leaves out inherited fields.
			if(field.getGenericType().toString().equals("class java.lang.String")){
				results.add(field.getName());
			}
		}
		return results;
	}
	
	/**
	 * 获取所有定义为String的字段名
	 * @param objectClass 指定类型的Class
	 * @param object
	 * @return 该Object所有定义为String的字段名
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static List<String> getDeclaredStringMemberNames(Class<?> objectClass, Object object) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		List<String> results = new ArrayList<String>();
		// Returns an empty list, not null, when the object is not an instance of objectClass.
		if(objectClass.isInstance(object) == false){
			return results;
		}
		for(Field field : objectClass.getDeclaredFields()){
			if(field.getGenericType().toString().equals("class java.lang.String")){
				results.add(field.getName());
			}
		}
		return results;
	}
	
	/**
	 * 通过getter获取所有字段名及其String类型的值
	 * @param object
	 * @return 所有字段名及其值, key为字段名，value为字段值
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static List<Pair<String, String>> getStringMembers(Object object) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException{
		Method[] methods = object.getClass().getDeclaredMethods();

		List<Pair<String, String>> results = new ArrayList<Pair<String,String>>();
		for (Method m : methods) {  
			// Only non-static methods without parameters are taken as getters.
			if(m.getParameterTypes().length > 0 || Modifier.isStatic(m.getModifiers())){
				continue;
			}
			String methodName = m.getName();  
			// Requires an uppercase letter after get, so getAmount yields the key amount while
			// methods named get or getaway are skipped.
			if(methodName.startsWith("get") && methodName.length() > 3 && Character.isUpperCase(methodName.charAt(3))){
				Object value = m.invoke(object);
				// A null getter result is stored as a null value, not as the text null.
				results.add(new Pair<String, String>(Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4), value == null ? null : value.toString()));
			}
		}
		return results;
	}
	
	/**
	 * 实例化对象
	 * @param objectClass 要实例化的对象的声明类型
	 * @return 实例化好的对象
	 */
	public static <T> T createObject(Class<?> objectClass){
		try {
			// Needs an accessible no-argument constructor; otherwise the exception is printed and
			// null returned. The cast to T is unchecked.
			return (T) objectClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 实例化对象
	 * @param className 要实例化的对象的声明类型等名称
	 * @return 实例化的对象
	 */
	public static <T> T createObject(String className){
		try {
			return createObject(Class.forName(className));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
