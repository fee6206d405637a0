/*
 * Binding reference that reads and writes one field of one object by reflection. An
 * IllegalAccessException is only printed, so read then returns null and write leaves the field
 * unchanged.
 */
package com.midavel.android.app_config;

import java.lang.reflect.Field;

public class FieldReference implements Binding.Reference {
	public final Object object;
	public final Field field;

	public FieldReference(Object object, Field field) {
		this.object = object;
		this.field = field;
	}

	@Override
	public Object read() {
		Object object = null;
		try {
			object = field.get(this.object);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public void write(Object object) {
		try {
			field.set(this.object, object);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
