/*
 * Finds where a class was loaded from by asking the class for its own .class resource.
 */
package com.telnolia.utils.system;

import java.net.URL;

/**
 * Class helpers.
 */
public final class ClassUtils {

	private ClassUtils() {
	}

	/**
	 * @return where the class was loaded from (the URL of its .class file, inside its jar or
	 *         directory), or null when it is not found as a resource
	 */
	public static String getPathOfClass(Class<?> clazz) {
		// The leading slash makes the name absolute and the dots become slashes, so com.a.B looks
		// up /com/a/B.class; a nested class keeps its $, as in com/a/B$C.class.
		URL url = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class");
		return url == null ? null : url.toString();
	}
}
