/*
 * Reads and writes a field by name through reflection, making it accessible only for the duration
 * of the access.
 */
package net.talrolor.utils;

import java.lang.reflect.Field;

public class ReflectUtil {

	public static Object getField(Object target, String fieldName)
			throws Exception {
		Class<?> ownerClass = target.getClass();

		// getDeclaredField searches only the target's runtime class, not its superclasses, and
		// throws NoSuchFieldException when the field is absent.
		Field field = ownerClass.getDeclaredField(fieldName);
		Object ret = null;
		if (field != null) {
			field.setAccessible(true);
			ret = field.get(target);
			field.setAccessible(false);
		}

		return ret;
	}

	public static void setField(Object target, String fieldName, Object value)
			throws Exception {
		Class<?> ownerClass = target.getClass();

		Field field = ownerClass.getDeclaredField(fieldName);
		if (field != null) {
			// Accessibility is switched on just for the set and then reset to false.
			field.setAccessible(true);
			field.set(target, value);
			field.setAccessible(false);
		}
	}
}
