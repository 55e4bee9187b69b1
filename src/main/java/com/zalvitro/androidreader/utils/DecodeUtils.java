/*
 * URL-decodes UTF-8 text; decodeJoined first rejoins colon-split parts, so ["a", "b%20c"] gives
 * "a:b c".
 */
package com.zalvitro.androidreader.utils;

import android.text.TextUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class DecodeUtils {
  public static String decode(String encoded) {
    return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
  }

  public static String decodeJoined(String[] parts) {
    return decode(TextUtils.join(":", parts));
  }
}
