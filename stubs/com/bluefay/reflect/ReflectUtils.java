// Stand-in for the bluefay framework's reflection helper (com.bluefay.reflect.ReflectUtils): calls a public
// method by name on an object; null when the object has no such method or the call fails.
package com.bluefay.reflect;

import com.bluefay.log.Logger;

import java.lang.reflect.Method;

public class ReflectUtils {

	public static Object invokeMethod(Object target, String name, Object... args) {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				try {
					return method.invoke(target, args);
				} catch (Exception e) {
					Logger.error(e);
					return null;
				}
			}
		}
		return null;
	}
}
