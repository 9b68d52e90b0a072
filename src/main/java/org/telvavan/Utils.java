package org.telvavan;

import java.io.File;

/**
 * Small helpers for file names.
 */
public class Utils {

  /**
   * Gives the extension of a file, e.g. "xml" for "flow.XML".
   *
   * @param file the file
   * @return the lower-cased text after the last dot of the name, or null if there is none
   */
  public static String getExtension(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    if (dot >= 0 && dot < name.length() - 1) {
      return name.substring(dot + 1).toLowerCase();
    }
    return null;
  }
}
