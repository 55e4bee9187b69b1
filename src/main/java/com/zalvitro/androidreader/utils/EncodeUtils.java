package com.zalvitro.androidreader.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class EncodeUtils {
  // URL-encodes the text (a space as %20) and quotes it as a JavaScript string
  public static String encode(String text) {
    return JsUtils.toJsString(URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20"));
  }
}
