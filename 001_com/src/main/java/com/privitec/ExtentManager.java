package com.privitec;

/**
 * Operations on all stored instances of a POJO class.
 */
public interface ExtentManager {
}
