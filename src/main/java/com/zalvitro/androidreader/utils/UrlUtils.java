/*
 * Classifies URLs by prefix against the reader URL set at start-up: the side view is at
 * <reader>side/ and edition modals are under its edition/ path.
 */
package com.zalvitro.androidreader.utils;

public class UrlUtils {
  private static String readerUrl = "";

  public static void setReaderUrl(String url) {
    readerUrl = url;
  }

  public static String getSideUrl() {
    return readerUrl + "side/";
  }

  public static boolean isWebUrl(String url) {
    return url.startsWith("http://") || url.startsWith("https://");
  }

  public static boolean isSideUrl(String url) {
    return url.startsWith(getSideUrl());
  }

  public static boolean isEditionModalUrl(String url) {
    return url.startsWith(getSideUrl() + "edition/");
  }

  public static boolean isExternalUrl(String url) {
    // A URL counts as external when it is not under the reader URL; while readerUrl is still empty
    // every string matches it, so nothing counts as external.
    return !url.startsWith(readerUrl);
  }
}
