/*
 * Drives MainActivity by handing URLs to each web view's own WebViewClient and checking what the
 * app did in response. Each test starts from a fresh activity built in createActivity. The send
 * helper idles the main looper after each URL so that posted work has run. The checks read what
 * the Robolectric shadows recorded: the last JavaScript evaluated in a web view, the last URL
 * loaded, started intents, toasts, dialogs and visibility. Because js and url return only the
 * latest value, each assertion must follow the send whose effect it checks, before another call
 * replaces that value.
 */
package com.zalvitro.androidreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.com.yudu.ReaderAIR2932330.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;

import com.zalvitro.androidreader.downloads.DownloadsManager;
import com.zalvitro.androidreader.fragments.WebViewFragment;
import com.zalvitro.androidreader.utils.UrlUtils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// Hands command URLs to the web views' own clients as the pages do, one test a group of commands
@RunWith(RobolectricTestRunner.class)
public class AppWebViewClientTest {
  private static final int MAIN = R.id.main_container;
  private static final int SIDE = R.id.side_container;
  /**
   * Reply the client evaluates when a command produces nothing else. The tests expect it for
   * unknown commands, for categories while they are disabled, and for a download that opens in
   * neither view.
   */
  private static final String ACK = "AppApi.comms.sendNextQueuedCommand()";
  private MainActivity activity;
  /**
   * Reader page URL from resources. The main view loads it at start, and the tests build page URLs
   * by appending to it.
   */
  private String reader;

  @Before
  public void createActivity() {
    // setup() takes the activity through create, start and resume, so both fragments and their web
    // views exist before any send.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    reader = activity.getString(R.string.reader_url);
  }

  @Test
  public void start() {
    assertEquals(reader, url(MAIN));
    assertEquals(UrlUtils.getSideUrl(), url(SIDE));
    assertFalse(shown(SIDE));
    // An error queued before the main page finishes shows no toast yet. It appears only once
    // onPageFinished is delivered below.
    send(MAIN, "yudu:queueErrorMessage:No%20connection");
    assertNull(ShadowToast.getTextOfLatestToast());
    shadowOf(view(MAIN)).getWebViewClient().onPageFinished(view(MAIN), reader);
    assertFalse(shown(R.id.loading_view));
    assertEquals("No connection", ShadowToast.getTextOfLatestToast());
    // The finished page URL reaches the side script JSON-escaped, with each "/" written as "\/".
    assertEquals("AppApi.viewState.mainPageFinished(\"" + reader.replace("/", "\\/") + "\")", js(SIDE));
    // Once the page has finished, a queued error is shown straight away.
    send(MAIN, "yudu:queueErrorMessage:Later");
    assertEquals("Later", ShadowToast.getTextOfLatestToast());
    send(SIDE, "yudu:classifyDevice");
    assertEquals("AppApi.device.nativeClassification(\"phone\")", js(SIDE));
  }

  @Test
  public void commandBridge() {
    // The main view's command is relayed to the side as a script call, and the main view gets the
    // ack.
    assertTrue(send(MAIN, "yudu:editionsGiveList"));
    assertEquals(ACK, js(MAIN));
    assertEquals("AppApi.editions.giveList()", js(SIDE));
    // The side's reply goes back to the main view with its argument inserted unquoted.
    send(SIDE, "yudu:editionListRetrieved:[1]");
    assertEquals("AppApi.editionListRetrieved([1])", js(MAIN));
    send(MAIN, "yudu:goHelp");
    assertEquals("AppApi.magicLinks.goHelp()", js(SIDE));
    // An unknown command is still reported as handled and is answered only with the ack.
    assertTrue(send(SIDE, "yudu:noSuchCommand:1"));
    assertEquals(ACK, js(SIDE));
    // Pieces can arrive out of order. After piece 1 of 2 the side's last script is still the
    // earlier ack, so nothing has run. Once piece 0 arrives, "yudu%3AgoCateg" + "ory%3A5" decodes
    // to yudu:goCategory:5.
    send(MAIN, "yudu:multipart:h1:1:2:ory%3A5");
    assertEquals(ACK, js(SIDE));
    send(MAIN, "yudu:multipart:h1:0:2:yudu%3AgoCateg");
    assertEquals("AppApi.magicLinks.goCategory(\"5\")", js(SIDE));
  }

  @Test
  public void links() {
    // mailto starts a chooser, and the mail intent itself travels as the chooser's EXTRA_INTENT.
    send(SIDE, "mailto:help@example.com");
    assertEquals("mailto:help@example.com", ((Intent) nextIntent().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    send(SIDE, "tel:123");
    assertIntent(Intent.ACTION_DIAL, "tel:123");
    send(SIDE, "yudu:openInBrowser:" + encode("https://example.com/a"));
    assertIntent(Intent.ACTION_VIEW, "https://example.com/a");
    send(MAIN, "https://example.com/b");
    assertIntent(Intent.ACTION_VIEW, "https://example.com/b");
    // A side URL followed in the main view loads in the side view and makes it visible.
    send(MAIN, UrlUtils.getSideUrl() + "menu");
    assertEquals(UrlUtils.getSideUrl() + "menu", url(SIDE));
    assertTrue(shown(SIDE));
    send(MAIN, reader + "page");
    assertEquals(reader + "page", url(MAIN));
    // A false return leaves the WebView to load this reader URL itself.
    assertFalse(send(MAIN, reader + "next"));
    // This side URL, unlike the menu URL above, loads in the main view.
    send(MAIN, UrlUtils.getSideUrl() + "edition/1");
    assertEquals(UrlUtils.getSideUrl() + "edition/1", url(MAIN));
    assertTrue(send(SIDE, "market://details?id=app"));
    assertIntent(Intent.ACTION_VIEW, "market://details?id=app");
    send(SIDE, "yudu:goSettings");
    // goSettings opens the app details screen for this package.
    assertIntent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + activity.getPackageName());
  }

  @Test
  public void views() {
    send(SIDE, "yudu:goWeb:" + encode(reader + "home"));
    assertEquals(reader + "home", url(MAIN));
    send(SIDE, "yudu:goURI:book%2Findex.html");
    assertEquals("file:///android_asset/content/book/index.html", url(MAIN));
    // The last field of postWeb chooses the target. False sends the URL to an external browser,
    // while true loads it in the main view and sets the title.
    send(SIDE, "yudu:postWeb:Help:" + encode("https://example.com/h") + ":false");
    assertIntent(Intent.ACTION_VIEW, "https://example.com/h");
    send(SIDE, "yudu:postWeb:Help:" + encode("https://example.com/h") + ":true");
    assertEquals("https://example.com/h", url(MAIN));
    assertEquals("Help", activity.getTitle());
    send(SIDE, "yudu:modal:https:%2F%2Fexample.com%2Fm");
    assertEquals("https://example.com/m", url(MAIN));
    send(MAIN, "yudu:openInAppBrowser:https:%2F%2Fexample.com%2Fb");
    assertEquals("https://example.com/b", url(MAIN));
    // Leaving article view brings back the asset page loaded by goURI and the "Reader" title, and
    // passes the raw command to the side.
    send(MAIN, "yudu:exitedArticleView:1");
    assertEquals("file:///android_asset/content/book/index.html", url(MAIN));
    assertEquals("Reader", activity.getTitle());
    assertEquals("AppApi.articleView.exited(\"yudu:exitedArticleView:1\")", js(SIDE));
    // An empty reloadMain reloads the main view, while one with a URL loads that URL.
    send(SIDE, "yudu:reloadMain:");
    assertEquals(1, shadowOf(view(MAIN)).getReloadInvocations());
    send(SIDE, "yudu:reloadMain:" + encode(reader + "x"));
    assertEquals(reader + "x", url(MAIN));
    send(SIDE, "yudu:openArticleView:9");
    assertEquals("AppApi.articleView.handleCommand(\"yudu:openArticleView:9\")", js(MAIN));
  }

  @Test
  public void login() {
    send(SIDE, "yudu:showSideWebView");
    // Showing the login box hides the side view that was just shown.
    send(SIDE, "yudu:loginBoxShow:Please%20log%20in");
    AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Please log in", shadowOf(box).getMessage().toString());
    assertFalse(shown(SIDE));
    // The trailing true renders the message with one ForegroundColorSpan.
    send(SIDE, "yudu:loginBoxMessage:Wrong%20password:true");
    Spanned message = (Spanned) shadowOf(box).getMessage();
    assertEquals("Wrong password", message.toString());
    assertEquals(1, message.getSpans(0, message.length(), ForegroundColorSpan.class).length);
    send(SIDE, "yudu:goSubmitCredentials:a:b");
    assertEquals("AppApi.session.submitCredentials(\"a\",\"b\")", js(SIDE));
    send(SIDE, "yudu:loginBoxClose");
    assertFalse(box.isShowing());
    // While the app is locked, the next login box cannot be cancelled.
    send(SIDE, "yudu:setAppLockedState:true");
    send(SIDE, "yudu:loginBoxShow:Locked");
    assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    send(SIDE, "yudu:samlLoginBoxShow:Single%20sign-on:false");
    AlertDialog saml = ShadowAlertDialog.getLatestAlertDialog();
    saml.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs whatever the button click posted before the script and visibility are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("AppApi.saml.login()", js(SIDE));
    assertTrue(shown(SIDE));
    send(SIDE, "yudu:samlLoginBoxClose");
    assertFalse(saml.isShowing());
    // On success the URL is handed on still percent-encoded.
    send(SIDE, "yudu:goSamlSession:success:https%3A%2F%2Fidp");
    assertEquals("AppApi.saml.goSession(\"https%3A%2F%2Fidp\")", js(SIDE));
    send(SIDE, "yudu:goSamlSession:error:Denied:warn");
    assertEquals("AppApi.saml.goSessionError(\"Denied\",\"warn\")", js(SIDE));
    // A cancelled SAML session shows a dialog whose message is the key login.auth.genericError,
    // and it hides the side view.
    send(SIDE, "yudu:goSamlSession:cancelled");
    assertEquals("login.auth.genericError", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertFalse(shown(SIDE));
  }

  @Test
  public void session() {
    // Session data stored from the side is given to the main view re-encoded as a URL-encoded
    // string.
    send(SIDE, "yudu:sendSessionData:" + encode("{\"userId\":\"7\"}"));
    send(MAIN, "yudu:fetchSessionData");
    assertEquals("AppApi.user.giveSessionData(\"%7B%22userId%22%3A%227%22%7D\")", js(MAIN));
    send(SIDE, "yudu:loggedIn");
    // loggedIn passes the stored userId to FirebaseAnalytics.setUserId, which logs "userId: 7"
    // under that tag.
    assertEquals("userId: 7", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    send(SIDE, "yudu:removeSessionData");
    // After removeSessionData, giveSessionData is called with no argument.
    send(SIDE, "yudu:fetchSessionData");
    assertEquals("AppApi.user.giveSessionData()", js(SIDE));
  }

  @Test
  public void configStringsCategories() {
    // A loaded localisable string replaces the chooser title used for mailto.
    send(SIDE, "yudu:localisableStrings:" + encode("{\"native.sendToIntent.chooser.title\":\"Write to us\"}"));
    send(SIDE, "mailto:help@example.com");
    assertEquals("Write to us", nextIntent().getCharSequenceExtra(Intent.EXTRA_TITLE));
    // While categoriesEnabled is false, a categories command gets only the ack.
    send(SIDE, "yudu:configValues:" + encode("{\"categoriesEnabled\":false}"));
    send(SIDE, "yudu:categories:%5B1%5D");
    assertEquals(ACK, js(SIDE));
    send(SIDE, "yudu:configValues:" + encode("{\"categoriesEnabled\":true}"));
    // Once categories are enabled, the main view receives the list still encoded and the side
    // receives it decoded and quoted.
    send(SIDE, "yudu:categories:%5B1%5D");
    assertEquals("AppApi.categoriesList(%5B1%5D)", js(MAIN));
    assertEquals("AppApi.sidebar.setCategories(\"[1]\")", js(SIDE));
    send(SIDE, "yudu:editionList:5");
    assertEquals("AppApi.showEditionList(5)", js(MAIN));
    // With extra fields, the encoded list after the id and "x" becomes the side's categories.
    send(SIDE, "yudu:editionList:6:x:%5B2%5D");
    assertEquals("AppApi.sidebar.setCategories(\"[2]\")", js(SIDE));
    send(SIDE, "yudu:selectCategory:3");
    assertEquals("AppApi.selectCategory(\"3\")", js(MAIN));
    send(SIDE, "yudu:latestEdition:3");
    assertEquals("AppApi.editions.requestLatestEdition(\"3\")", js(SIDE));
  }

  @Test
  public void editionsAccess() throws Exception {
    send(SIDE, "yudu:sendSessionData:" + encode("{\"userId\":\"7\"}"));
    // Stores the access map for user 7 so that the goEdition commands below can append edition
    // 42's "owned".
    send(SIDE, "yudu:persistEditions:true:7:true:" + encode("{\"42\":\"owned\"}"));
    send(SIDE, "yudu:goEdition:42");
    assertEquals("AppApi.magicLinks.goEdition(42,-1,\"\",\"owned\")", js(SIDE));
    send(SIDE, "yudu:goLatestEdition:7:42");
    assertEquals("AppApi.magicLinks.goEdition(42,-1,\"\",\"owned\")", js(SIDE));
    // Edition 43 has never been downloaded, so the side is told it cannot be opened.
    send(SIDE, "yudu:openDownloadedEdition:43:false:7:article_view");
    assertEquals("AppApi.editions.displayCannotOpenEditionUI(43,true)", js(SIDE));
    download(42, "e.pdf");
    // With the true flag and fixed_layout_view, nothing runs in the main view and the side gets
    // only the ack.
    send(SIDE, "yudu:openDownloadedEdition:42:true:7:fixed_layout_view");
    assertNull(js(MAIN));
    assertEquals(ACK, js(SIDE));
    send(SIDE, "yudu:openDownloadedEdition:42:false:7:article_view");
    // The expected file URL, JSON-escaped in the same way as the page URL in start.
    String file = "\"file:\\/\\/" + DownloadsManager.INSTANCE.getFilePath(42).replace("/", "\\/") + "\"";
    assertEquals("AppApi.openDownloadedEdition(42,\"article_view\"," + file + ",true,\"\")", js(MAIN));
    // The optional trailing field is decoded, so p%3D1 becomes "p=1", and the side is also told
    // that a fixed layout download opened.
    send(SIDE, "yudu:openDownloadedEdition:42:false:7:fixed_layout_view:p%3D1");
    assertEquals("AppApi.openDownloadedEdition(42,\"fixed_layout_view\"," + file + ",true,\"p=1\")", js(MAIN));
    assertEquals("AppApi.viewState.fixedLayoutViewDownloadOpened(42)", js(SIDE));
  }

  @Test
  public void downloads() throws Exception {
    download(42, "e.pdf");
    // Returns the liveUrl that was given in the download request.
    send(MAIN, "yudu:getLiveUrl:42");
    assertEquals("wrapperAction.storeLiveUrl(\"https://live/42\")", js(MAIN));
    send(SIDE, "yudu:persistEditions:false:7:false:" + encode("{\"42\":\"owned\"}"));
    // Copies user 7's stored access for edition 42 into the downloads report.
    send(SIDE, "yudu:updateDownloadsAccesses:7");
    assertEquals("owned", report().getJSONObject(0).getString("access"));
    // Even after the manager is initialised again, a refresh still reports edition 42 as
    // downloaded.
    DownloadsManager.INSTANCE.init(activity);
    send(SIDE, "yudu:downloadRefresh");
    assertEquals("downloaded", report().getJSONObject(0).getString("status"));
    // Deleting edition 42 empties the report and removes its edition directory.
    send(SIDE, "yudu:downloadDelete:42");
    assertEquals(0, report().length());
    assertFalse(DownloadsManager.INSTANCE.getEditionDir(42).exists());
    // A file URL with nothing behind it ends in "failed" rather than staying in "downloading".
    send(SIDE, "yudu:downloadRequest:" + encode("{\"editionId\":43,\"url\":\"file:///no/such.pdf\"}"));
    assertEquals("failed", awaitReport().getString("status"));
  }

  @Test
  public void saveThumbnail() throws Exception {
    // The base64 payload is written as thumbnail.png in the edition's directory, as bytes 0, 1 and
    // 2.
    assertTrue(send(SIDE, "yudu:saveThumbnail:42:data:image/png;base64,AAEC"));
    File thumbnail = new File(DownloadsManager.INSTANCE.getEditionDir(42), "thumbnail.png");
    assertArrayEquals(new byte[] {0, 1, 2}, Files.readAllBytes(thumbnail.toPath()));
    // Invalid base64, a non-image type and missing data are each still reported as handled, yet
    // none of them creates edition 43's directory.
    for (String malformed : new String[] {":data:image/png;base64,A*B", ":data:text/plain;base64,AAEC", ""}) {
      assertTrue(send(SIDE, "yudu:saveThumbnail:43" + malformed));
    }
    assertFalse(DownloadsManager.INSTANCE.getEditionDir(43).exists());
  }

  @Test
  public void purchases() {
    // Without billing data, a purchase attempt only shows a toast.
    send(SIDE, "yudu:tryPurchaseEdition:9");
    assertEquals(activity.getString(R.string.purchase_unavailable_message), ShadowToast.getTextOfLatestToast());
    send(SIDE, "yudu:setBillingData:true:EUR");
    send(SIDE, "yudu:tryPurchaseEdition:9");
    assertEquals("AppApi.purchases.tryPurchase(9,\"EUR\")", js(SIDE));
    send(SIDE, "yudu:configValues:" + encode("{\"purchaseUrl\":\"https://store/buy\"}"));
    // The configured purchaseUrl gets bundleId, currency and the returnScheme, re-encoded to
    // yudu%3A.
    send(SIDE, "yudu:purchaseViewOpened:9:yudu%3A");
    assertEquals("https://store/buy?bundleId=9&currency=EUR&returnScheme=yudu%3A", url(MAIN));
    // Successful verification reloads the reader, shows the success toast and asks the side for
    // the edition list again.
    send(MAIN, "yudu:purchaseVerificationDone:true");
    assertEquals(reader, url(MAIN));
    assertEquals(activity.getString(R.string.purchase_success_message), ShadowToast.getTextOfLatestToast());
    assertEquals("AppApi.editions.giveList()", js(SIDE));
  }

  private void download(long editionId, String name) throws Exception {
    File source = new File(activity.getCacheDir(), name);
    Files.write(source.toPath(), new byte[20000]);
    send(SIDE, "yudu:downloadRequest:" + encode(new JSONObject().put("editionId", editionId)
        .put("url", source.toURI().toString()).put("liveUrl", "https://live/" + editionId).toString()));
    assertEquals("downloaded", awaitReport().getString("status"));
  }

  // The first download in the side's report once it is no longer downloading
  private JSONObject awaitReport() throws Exception {
    // Polls at most 100 times, 50 ms apart, so about 5 seconds. Each pass idles the looper so that
    // progress posted from other threads gets run. After that it returns the entry whatever its
    // status.
    for (int i = 0; i < 100 && report().getJSONObject(0).getString("status").equals("downloading"); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return report().getJSONObject(0);
  }

  private JSONArray report() throws Exception {
    String script = js(SIDE);
    String prefix = "AppApi.downloads.update(";
    assertTrue(script.startsWith(prefix));
    // The update call's single argument is a JSON string literal whose content is a JSON array.
    // Stripping the prefix and the closing ")" and reading one value yields that string, which is
    // then parsed as the array.
    return new JSONArray((String) new JSONTokener(script.substring(prefix.length(), script.length() - 1)).nextValue());
  }

  private boolean send(int container, String url) {
    WebView webView = view(container);
    boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    // Without this idle, work the client posted to the main thread would not yet be visible to the
    // assertions.
    shadowOf(Looper.getMainLooper()).idle();
    return handled;
  }

  private WebView view(int container) {
    return ((WebViewFragment) activity.getFragmentManager().findFragmentById(container)).getWebView();
  }

  private String url(int container) {
    return shadowOf(view(container)).getLastLoadedUrl();
  }

  private String js(int container) {
    return shadowOf(view(container)).getLastEvaluatedJavascript();
  }

  /**
   * Checks only this view's own visibility flag, not whether its parents are shown.
   */
  private boolean shown(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private Intent nextIntent() {
    // Consumes the next started intent, so each call moves on to the following one.
    return shadowOf(activity).getNextStartedActivity();
  }

  private void assertIntent(String action, String data) {
    Intent intent = nextIntent();
    assertEquals(action, intent.getAction());
    assertEquals(data, intent.getDataString());
  }

  private static String encode(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }
}
