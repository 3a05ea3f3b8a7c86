/*
 * Returns the first public method, inherited ones included, whose name matches, ignoring
 * parameters; with overloads the pick follows the unspecified order of getMethods.
 */
package com.quarador.share;

import java.lang.reflect.Method;

public class ReflectionUtils {
	//按名字查找唯一的public方法（不看参数）
	public static Method findOnlyMethod(Class<?> cls, String name) throws NoSuchMethodException {
		for (Method method : cls.getMethods()) {
			if (method.getName().equals(name))
				return method;
		}
		throw new NoSuchMethodException(cls.getName() + "." + name);
	}
}
