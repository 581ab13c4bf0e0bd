package com.privitec.tools.objects;

import com.privitec.ObjectManager;
import com.privitec.runtime.CacheObjectManager;

/**
 * Ant task &lt;killextent&gt;: deletes every stored instance of each class.
 */
public class KillExtentTask extends ClassIterationTask {
  /**
   * Deletes the stored objects but keeps the server class; DeleteSchemaTask removes the class.
   */
  protected void performOneAction(ObjectManager om, Class c, Object flushMode) throws Exception {
    ((CacheObjectManager) om).extentManager().deleteExtent(c);
  }
}
