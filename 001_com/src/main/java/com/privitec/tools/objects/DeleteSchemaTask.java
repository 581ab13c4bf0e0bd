package com.privitec.tools.objects;

import com.privitec.ObjectManager;
import com.privitec.runtime.CacheObjectManager;

/**
 * Ant task &lt;delete&gt;: deletes the server class definition of each class.
 */
public class DeleteSchemaTask extends ClassIterationTask {
  /**
   * The server class is named by the Java class name, as the default mapping names it.
   */
  protected void performOneAction(ObjectManager om, Class c, Object flushMode) throws Exception {
    ((CacheObjectManager) om).deleteClassDefinition(c.getName());
  }
}
