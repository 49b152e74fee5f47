/*
 * Returns the text after the last slash, or the whole path if there is none.
 */
package ru.brisarex;

public final class UrlTools {

  public static String getLastPathSegment(String path) {
    final int idx = path.lastIndexOf("/");
    if (idx != -1) {
      return path.substring(idx+ 1);
    } else {
      return path;
    }
  }
}
