/*
 * Ant task that, for each class ClassIterationTask hands it, asks the manager's populate utilities
 * to store sample objects. The root instance count and the correlation factor come from the task
 * attributes.
 */
package com.privitec.tools.objects;

import com.privitec.ObjectManager;
import com.privitec.runtime.CacheObjectManager;

/**
 * Ant task &lt;populate&gt;: stores sample instances of each class.
 */
public class PopulateTask extends ClassIterationTask {
  /**
   * Defaults are 10 root instances and a correlation factor of 1.
   */
  private int numRootInstances = 10, correlationFactor = 1;

  public void setNumRootInstances(int value) {
    numRootInstances = value;
  }

  public void setCorrelationFactor(int value) {
    correlationFactor = value;
  }

  /**
   * Expects a CacheObjectManager, because the cast fails on any other ObjectManager.
   */
  protected void performOneAction(ObjectManager om, Class c, Object flushMode) throws Exception {
    ((CacheObjectManager) om).populateUtils().populate(c, numRootInstances, correlationFactor);
  }
}
