/*
 * Replays a file of URLs against a running MainActivity and prints what each one caused. Each line
 * of the file named by the system property "commands" is split at its first space into a target
 * and a URL. The target "side" selects the side view, and any other word selects the main view. A
 * URL the client does not handle is loaded, and onPageFinished is delivered for it. After a pause
 * and a looper idle, the run prints each view's last script, URL and visibility, then any started
 * intent, the title, the latest toast and the latest dialog.
 */
package com.zalvitro.androidreader;

import static org.robolectric.Shadows.shadowOf;

import air.com.yudu.ReaderAIR2932330.R;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zalvitro.androidreader.fragments.WebViewFragment;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The start: runs the app as Robolectric hosts it, hands each line's URL of the file -Dcommands
// ("main URL" or "side URL") to that web view's client, and prints what came back.
@RunWith(RobolectricTestRunner.class)
public class ReaderRun {
  @Test
  public void run() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
      String[] command = line.trim().split(" ", 2);
      // A line with no space, including a blank one, names no URL and is skipped.
      if (command.length < 2) {
        continue;
      }
      WebView view = webView(activity, command[0].equals("side") ? R.id.side_container : R.id.main_container);
      System.out.println("> " + line);
      if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, command[1])) {
        view.loadUrl(command[1]);
        shadowOf(view).getWebViewClient().onPageFinished(view, command[1]);
      }
      // The pause lets background threads post their results before the idle runs them.
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
      for (int container : new int[] {R.id.main_container, R.id.side_container}) {
        WebView webView = webView(activity, container);
        // Shadows keep only the latest values, so a view the line did not touch repeats what it
        // showed before.
        System.out.println("  " + (container == R.id.side_container ? "side" : "main") + ": script "
            + shadowOf(webView).getLastEvaluatedJavascript() + ", url " + shadowOf(webView).getLastLoadedUrl()
            + ", shown " + activity.findViewById(container).isShown());
      }
      // Only one started intent is taken per line. Any further ones stay queued and are printed
      // after later lines.
      Intent intent = shadowOf(activity).getNextStartedActivity();
      if (intent != null) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("  intent: " + intent.getAction() + " " + intent.getDataString()
            + (inner == null ? "" : " of " + inner.getAction() + " " + inner.getDataString()));
      }
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      System.out.println("  title: " + activity.getTitle() + ", toast: " + ShadowToast.getTextOfLatestToast()
          + ", dialog: " + (dialog == null ? null : shadowOf(dialog).getMessage() + (dialog.isShowing() ? "" : " (closed)")));
    }
  }

  private static WebView webView(MainActivity activity, int container) {
    return ((WebViewFragment) activity.getFragmentManager().findFragmentById(container)).getWebView();
  }
}
