package com.privitec.runtime.dynamic;

import java.io.ObjectStreamException;

/**
 * Implemented by the generated shadow classes; the calls are answered by the Proxy interceptor.
 */
public interface Shadow {

	/**
	 * False until the first use loads the data through the Proxy.
	 */
	boolean isLoaded();

	void unswizzle();

	void shadowObject_fetchData();

	/** Serialization writes the detached real object in place of the shadow. */
	Object writeReplace() throws ObjectStreamException;
}
