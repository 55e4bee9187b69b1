/*
 * Turns market: and intent: links into Android intents and starts them through the host, which
 * shows a toast when no app can take them.
 */
package com.zalvitro.androidreader.utils;

import air.com.yudu.ReaderAIR2932330.R;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zalvitro.androidreader.WebViewHost;

import java.net.URISyntaxException;

public class LinkHandler {
  public static boolean canHandle(String url) {
    // Links with other schemes are left to the caller.
    return url.startsWith("market:") || url.startsWith("intent:");
  }

  public static void handle(WebViewHost controller, String url) {
    Intent intent;
    try {
      // intent: URIs are parsed with their extras and target, and a malformed one is logged and
      // dropped; market: links become a plain view intent.
      intent = url.startsWith("intent:")
          ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
          : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    } catch (URISyntaxException e) {
      Log.e("LinkHandler", "Could not parse " + url, e);
      return;
    }
    controller.startIntent(intent, R.string.browser_intent_failure_message);
  }
}
