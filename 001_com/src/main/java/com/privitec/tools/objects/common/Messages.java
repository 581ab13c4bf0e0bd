package com.privitec.tools.objects.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the schema builder tools, from the properties resource next to this class.
 */
public class Messages {
  /**
   * Loaded once, when the class is initialized; a missing bundle makes class initialization fail.
   */
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.privitec.tools.objects.common.messages");

  public static String getString(String key) {
    try {
      return BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // A missing key returns the key wrapped in exclamation marks, for example !title!, instead
      // of throwing.
      return '!' + key + '!';
    }
  }
}
