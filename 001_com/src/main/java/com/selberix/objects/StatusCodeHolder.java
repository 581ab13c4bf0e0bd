package com.selberix.objects;

/**
 * Output parameter holding a status code.
 */
public class StatusCodeHolder {
	/**
	 * Untyped, so nothing restricts it to a StatusCode.
	 */
	public Object value;

	public StatusCodeHolder(Object value) {
		this.value = value;
	}
}
