/*
 * Application class that builds the process-wide SessionStore and DeviceClassifier and starts the
 * URL, access and download singletons before any activity runs. Other code reaches the two objects
 * through the static getters, which return null until onCreate has run.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR2932330.R;

import android.app.Application;

import com.zalvitro.androidreader.downloads.AccessStore;
import com.zalvitro.androidreader.downloads.DownloadsManager;
import com.zalvitro.androidreader.utils.SessionStore;
import com.zalvitro.androidreader.utils.UrlUtils;

public class Reader extends Application {
  private static SessionStore sessionStore;
  private static DeviceClassifier deviceClassifier;

  @Override
  public void onCreate() {
    super.onCreate();
    sessionStore = new SessionStore(this);
    deviceClassifier = new DeviceClassifier(this);
    // UrlUtils derives the side URL and its URL checks from this value.
    UrlUtils.setReaderUrl(getString(R.string.reader_url));
    AccessStore.INSTANCE.init(this);
    DownloadsManager.INSTANCE.init(this);
  }

  public static SessionStore getSessionStore() {
    return sessionStore;
  }

  public static DeviceClassifier getDeviceClassifier() {
    return deviceClassifier;
  }
}
