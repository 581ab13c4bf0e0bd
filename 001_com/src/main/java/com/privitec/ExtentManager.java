package com.privitec;

/**
 * Operations on all stored instances of a POJO class.
 */
public interface ExtentManager {

	/** Deletes every stored instance of the class. */
	void deleteExtent(Class pojoClass) throws Exception;
}
