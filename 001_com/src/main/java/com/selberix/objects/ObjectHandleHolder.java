package com.selberix.objects;

/**
 * Output parameter holding an object handle.
 */
public class ObjectHandleHolder {
	public Object value;

	/**
	 * Starts with the given value, which may be null.
	 */
	public ObjectHandleHolder(Object value) {
		this.value = value;
	}
}
