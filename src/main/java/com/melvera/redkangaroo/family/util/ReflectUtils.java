/*
 * Calls methods by name through reflection and returns null instead of throwing. Each invoker
 * first needs hasDeclaredMethod to find the name among the class's own methods, then uses
 * getMethod, which finds only public ones, so the target must be public and declared in that
 * class.
 */
package com.melvera.redkangaroo.family.util;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectUtils {

	private ReflectUtils() {
	}

	public static final Object invokeMethod(Object receiver, String methodName,
			Class<?>[] parameterTypes, Object[] args) {
		if (hasDeclaredMethod(receiver.getClass(), methodName) == true) {
			try {
				return receiver
						.getClass()
						.getMethod(methodName,
								parameterTypes)
						.invoke(receiver,
								args);
			} catch (Exception e) {
				Log.e("rk",
						"[ERROR] can not invoke: " + methodName
								+ e.getMessage());
			}
		}
		return null;
	}
	

	public static final Object invokeStaticMethod(String receiverClass, String methodName,
			Class<?>[] parameterTypes, Object[] args) {
		try {
			Class<?> clazz = Class.forName(receiverClass);
			if (hasDeclaredMethod(clazz, methodName) == true) {
				// The Class object is passed as receiver, which invoke ignores for a static
				// method.
				return clazz.getMethod(methodName, parameterTypes)
						.invoke(clazz, args);
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static final boolean hasDeclaredMethod(Class<?> clazz,
			String methodName) {
		boolean has = false;
		Method[] methods = clazz.getDeclaredMethods();
		// Matches by name only, ignoring parameter types, and private methods count.
		for (Method m : methods) {
			if (m.getName().equals(methodName) == true) {
				has = true;
				break;
			}
		}
		return has;
	}
}
