/*
 * Finds methods and loads classes by name through reflection, returning null instead of throwing
 * when a lookup fails.
 */
package com.zenvivel.reflect;

import java.lang.reflect.Method;

public class ReflectUtils {
	private static final String TAG = ReflectUtils.class.getSimpleName();

	/**
	 * Tries public methods first, including inherited ones, then walks declared methods up the
	 * superclass chain so private and protected ones are found. The walk stops when getSuperclass
	 * returns null.
	 */
	private static Method findMethodInHierarchy(Class<?> clazz,
			String methodName, Class<?>... parameterTypes)
			throws NoSuchMethodException {
		Method method;
		try {
			method = clazz.getMethod(methodName, parameterTypes);
			if (method != null) {
				return method;
			}
		} catch (Exception ignored) {

		}

		Class<?> checkingClz = clazz;
		while (checkingClz != null) {
			try {
				method = checkingClz.getDeclaredMethod(methodName,
						parameterTypes);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException exception) {
				checkingClz = checkingClz.getSuperclass();
				continue;
			}
		}

		// If we can't find the method in the super class, let's bubble up the
		// exception so we know there was a problem.
		throw new NoSuchMethodException();
	}

	public static Method findMethod(Class<?> clazz, String methodName,
			Class<?>... parameterTypes) {
		Method result = null;
		try {
			result = findMethodInHierarchy(clazz, methodName, parameterTypes);
			result.setAccessible(true);
		} catch (NoSuchMethodException ignored) {

		}
		return result;
	}
	
	/**
	 * A missing class prints its stack trace and yields null, which callers such as the preference
	 * classes check.
	 */
	public static Class<?> loadClassByName(ClassLoader classLoader, String className) {
		Class<?> result = null;
		try {
			result = classLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			 
			e.printStackTrace();
		}
		return result;
	}
	
	
}
