/*
 * Intercepts every navigation in the reader's main and side web views and turns it into native
 * work. mailto and tel links launch system intents, and other non-"yudu" URLs go through
 * LinkHandler or are routed by UrlUtils. "yudu:" URLs are commands: the URL is split on colons,
 * the second segment names the action and later segments carry its arguments. Handlers either call
 * JavaScript back on a web view through WebViewHost, drive the DownloadsManager and AccessStore
 * singletons, or update session, config and string stores. Long commands arrive in pieces and are
 * buffered in pendingParts until complete, then fed back through shouldOverrideUrlLoading.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR2932330.R;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvitro.androidreader.downloads.Access;
import com.zalvitro.androidreader.downloads.AccessStore;
import com.zalvitro.androidreader.downloads.Download;
import com.zalvitro.androidreader.downloads.DownloadsManager;
import com.zalvitro.androidreader.downloads.ThumbnailSaver;
import com.zalvitro.androidreader.firebase.FirebaseHelper;
import com.zalvitro.androidreader.fragments.WebViewFragment;
import com.zalvitro.androidreader.utils.CategoriesState;
import com.zalvitro.androidreader.utils.ConfigValues;
import com.zalvitro.androidreader.utils.DecodeUtils;
import com.zalvitro.androidreader.utils.EncodeUtils;
import com.zalvitro.androidreader.utils.JsUtils;
import com.zalvitro.androidreader.utils.LinkHandler;
import com.zalvitro.androidreader.utils.SessionStore;
import com.zalvitro.androidreader.utils.StringValues;
import com.zalvitro.androidreader.utils.UrlUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWebViewClient extends WebViewClient {
  private WebViewHost controller;
  /**
   * Decides which web view gets queue acknowledgements and replies: MAIN_FRAGMENT answers through
   * callMainJs, SIDE_FRAGMENT through callSideJs, and any other type gets no reply.
   */
  private WebViewFragment.FragmentType fragmentType;
  /**
   * Changes routing in routeUrl and the callbacks in onPageFinished; it stays MAIN_SUBFRAGMENT
   * until setSubfragmentType is called.
   */
  private WebViewFragment.SubfragmentType subfragmentType;
  /**
   * Keyed by the command hash of a multipart command; each array has one slot per part, filled by
   * part index, and the entry is removed once every slot is non-blank.
   */
  private Map<String, String[]> pendingParts = new HashMap<>();

  public AppWebViewClient(WebViewHost controller, WebViewFragment.FragmentType fragmentType) {
    this.controller = controller;
    this.fragmentType = fragmentType;
    this.subfragmentType = WebViewFragment.SubfragmentType.MAIN_SUBFRAGMENT;
  }

  public void setSubfragmentType(WebViewFragment.SubfragmentType subfragmentType) {
    this.subfragmentType = subfragmentType;
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, String url) {
    // The limit of -1 keeps trailing empty segments, so "yudu:cmd:" gives ["yudu", "cmd", ""].
    // Colons inside arguments also split, which is why some handlers rejoin segments with ":".
    String[] urlComponents = url.split(":", -1);
    String scheme = urlComponents[0];
    if (scheme.equals("mailto")) {
      sendMail(url);
      return true;
    }
    if (scheme.equals("tel")) {
      dialPhoneNumber(url);
      return true;
    }
    // Non-command URLs: LinkHandler gets first claim, web URLs are routed by routeUrl, and
    // anything else returns false so the WebView loads it normally.
    if (!scheme.equals("yudu")) {
      if (LinkHandler.canHandle(url)) {
        LinkHandler.handle(controller, url);
        return true;
      } else if (UrlUtils.isWebUrl(url)) {
        return routeUrl(url);
      }
      return false;
    }
    // Acknowledges the command to the queue of the web view that sent it before the command is
    // handled, so the page can send the next queued one.
    if (fragmentType == WebViewFragment.FragmentType.MAIN_FRAGMENT) {
      controller.callMainJs("AppApi.comms.sendNextQueuedCommand");
    } else if (fragmentType == WebViewFragment.FragmentType.SIDE_FRAGMENT) {
      controller.callSideJs("AppApi.comms.sendNextQueuedCommand");
    }

    // Two segments, such as "yudu:ready", is a bare action for handleAppAction, and a URL without
    // a colon returns false. URLs containing "persistEditions" skip this branch and always reach
    // the switch.
    if (urlComponents.length < 3 && !url.contains("persistEditions")) {
      if (urlComponents.length == 2) {
        return handleAppAction(view.getContext().getApplicationContext(), urlComponents[1]);
      }
      return false;
    }

    // Each case reads fixed positions, so every command relies on the page sending at least as
    // many segments as its handler indexes.
    switch (urlComponents[1]) {
      case "alertUpdateAvailable":
        showUpdateAvailableModal(urlComponents[2]);
        return true;
      case "categories":
        loadCategories(urlComponents[2]);
        return true;
      case "configValues":
        loadConfigValues(urlComponents[2]);
        return true;
      case "clickDownloadingEdition":
        showDownloadingModal(urlComponents[2]);
        return true;
      case "downloadCancel":
        cancelDownload(urlComponents[2]);
        return true;
      case "downloadDelete":
        deleteDownload(urlComponents[2]);
        return true;
      case "downloadRequest":
        requestDownload(urlComponents[2]);
        return true;
      case "gimmeKey":
        sendKeyForEdition(urlComponents[2]);
        return true;
      case "editionList":
        // With five segments the showcase id is at index 2 and the categories at index 4, and
        // index 3 is not read; "yudu:editionList:12:x:c" calls openEditionAndCategories("12",
        // "c").
        if (urlComponents.length == 5) {
          openEditionAndCategories(urlComponents[2], urlComponents[4]);
        } else {
          showEditionList(urlComponents[2]);
        }
        return true;
      case "editionDownloadRequest":
        requestEditionDownload(urlComponents[2]);
        return true;
      case "editionRequest":
        requestEdition(Arrays.copyOfRange(urlComponents, 2, urlComponents.length));
        return true;
      case "requestFixedLayoutViewOpenLive":
        requestFixedLayoutViewOpenLive(urlComponents[2]);
        return true;
      case "exitArticleView":
        controller.handleArticleViewCommand(url);
        return true;
      case "exitedArticleView":
        // Notifies the host first, then puts the main view back.
        controller.onArticleViewExited(url);
        controller.restoreMainView();
        return true;
      case "goCategory":
        goCategory(urlComponents[2]);
        return true;
      case "goEdition":
        openEdition(Arrays.copyOfRange(urlComponents, 2, urlComponents.length));
        return true;
      case "goLatestEdition":
        openEditionWithAccess(urlComponents[2], urlComponents[3]);
        return true;
      case "goURI":
        openUri(urlComponents[2]);
        return true;
      case "goWeb":
        openWebPage(urlComponents[2]);
        return true;
      case "postWeb":
        postWeb(urlComponents[2], urlComponents[3], urlComponents[4]);
        return true;
      case "goSamlSession":
        // "yudu:goSamlSession:success:<url>" has four segments and
        // "yudu:goSamlSession:error:<msg>:<css>" has five. Any other shape sends the side view
        // home, offers a SAML retry and a generic login error, and hides the side view.
        if (urlComponents.length == 4 && urlComponents[2].equals("success")) {
          goSession(urlComponents[3]);
        } else if (urlComponents.length == 5 && urlComponents[2].equals("error")) {
          showSamlSessionError(urlComponents[3], urlComponents[4]);
        } else {
          controller.callSideJs("AppApi.magicLinks.goHome");
          controller.showSamlLoginBox(StringValues.get("samlLogin.retry"), "true");
          controller.showLoginBox(StringValues.get("login.auth.genericError"));
          controller.hideSideWebView();
        }
        return true;
      case "latestEdition":
        requestLatestEdition(urlComponents[2]);
        return true;
      case "goSubmitCredentials":
        submitCredentials(urlComponents[2], urlComponents[3]);
        return true;
      case "goForgotPassword":
        goForgotPassword(urlComponents[2]);
        return true;
      case "loginBoxMessage":
        showLoginMessage(urlComponents[2], urlComponents[3]);
        return true;
      case "samlLoginBoxMessage":
        showSamlLoginBoxMessage(urlComponents[2]);
        return true;
      case "loginBoxShow":
        showLoginBox(Arrays.copyOfRange(urlComponents, 2, urlComponents.length));
        return true;
      case "modal":
        showModal(Arrays.copyOfRange(urlComponents, 2, urlComponents.length));
        return true;
      case "openArticleView":
        controller.handleArticleViewCommand(url);
        return true;
      case "openArticleViewForLiveEdition":
        // The optional fourth segment falls back to an empty JS string.
        controller.callSideJs("AppApi.articleView.openForLiveEdition",
            JsUtils.toJsString(urlComponents[2]),
            JsUtils.toJsString(urlComponents.length > 3 ? urlComponents[3] : ""));
        return true;
      case "openEditionModal":
        showEditionModal(Arrays.copyOfRange(urlComponents, 2, urlComponents.length));
        return true;
      case "openExternalUrl":
        openExternalUrl(TextUtils.join(":", Arrays.copyOfRange(urlComponents, 2, urlComponents.length)));
        return true;
      case "openInArticleFragment":
        controller.openInArticleFragment(DecodeUtils.decode(urlComponents[2]));
        return true;
      case "openInAppBrowser":
        // Rejoins before decoding, for the same reason as openExternalUrl.
        String targetUrl = DecodeUtils.decode(TextUtils.join(":", Arrays.copyOfRange(urlComponents, 2, urlComponents.length)));
        controller.openInAppBrowser(targetUrl);
        return true;
      case "openInBrowser":
        openInBrowser(urlComponents[2]);
        return true;
      case "persistEditions":
        persistEditions(Arrays.copyOfRange(urlComponents, 2, urlComponents.length));
        return true;
      case "purchaseVerificationDone":
        purchaseVerificationDone(urlComponents[2]);
        return true;
      case "purchaseViewOpened":
        openPurchaseView(urlComponents[2], urlComponents[3]);
        return true;
      case "queueErrorMessage":
        controller.queueErrorMessage(urlComponents[2]);
        return true;
      case "readerCredentialsResponse":
        requestSuperLogin(Arrays.copyOfRange(urlComponents, 2, urlComponents.length));
        return true;
      case "reloadMain":
        reloadMain(urlComponents[2]);
        return true;
      case "restrictedEditionRequest":
        showCannotOpenEdition(Arrays.copyOfRange(urlComponents, 2, urlComponents.length));
        return true;
      case "restrictedWithFreePagesEditionRequest":
        requestRestrictedEdition(Arrays.copyOfRange(urlComponents, 2, urlComponents.length));
        return true;
      case "saveThumbnail":
        saveThumbnail(Arrays.copyOfRange(urlComponents, 2, urlComponents.length));
        return true;
      case "selectCategory":
        selectCategory(urlComponents[2]);
        return true;
      case "sendSessionData":
        sendSessionData(urlComponents[2]);
        return true;
      case "setAppLockedState":
        setAppLockedState(urlComponents[2]);
        return true;
      case "setBillingData":
        setBillingData(urlComponents[2], urlComponents[3]);
        return true;
      // Consumed without any native action.
      case "sidebar":
        return true;
      // Both spellings share one handler; the query-string form is told apart by its extra
      // segment.
      case "openDownloadedEdition":
      case "openDownloadedEditionWithQueryString":
        openDownloadedEditionView(urlComponents);
        return true;
      case "startOpeningDownloadedEdition":
      case "startOpeningDownloadedEditionWithQueryString":
        // As with openDownloadedEdition, the query-string variant is recognised by segment count
        // inside the handler.
        openDownloadedEditionInPreferredView(urlComponents);
        return true;
      case "tryPurchaseEdition":
        tryPurchaseEdition(urlComponents[2]);
        return true;
      case "getLiveUrl":
        storeLiveUrl(urlComponents[2]);
        return true;
      case "localisableStrings":
        loadStringValues(urlComponents[2]);
        return true;
      case "updateDownloadsAccesses":
        updateDownloadsAccesses(urlComponents[2]);
        return true;
      case "updateDownloadedEdition":
        updateDownloadedEdition(urlComponents[2]);
        return true;
      case "multipart":
        handleMultipart(Arrays.copyOfRange(urlComponents, 2, urlComponents.length), view);
        return true;
      case "editionListRetrieved":
        controller.callMainJs("AppApi.editionListRetrieved", urlComponents[2]);
        return true;
      case "samlLoginBoxShow":
        controller.showSamlLoginBox(urlComponents[2], urlComponents[3]);
        controller.hideSideWebView();
        return true;
      default:
        // Unknown commands are logged and still consumed, so the WebView never tries to load a
        // "yudu:" URL.
        return logUnimplementedScheme(urlComponents[1]);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    if (fragmentType == WebViewFragment.FragmentType.MAIN_FRAGMENT) {
      controller.onMainPageFinished(url);
      controller.hideLoadingView();
      if (subfragmentType == WebViewFragment.SubfragmentType.IN_APP_BROWSER_SUBFRAGMENT) {
        controller.onInAppBrowserPageFinished();
      }
      controller.onPageReady();
    }
    super.onPageFinished(view, url);
  }

  private void updateDownloadsAccesses(String mapString) {
    DownloadsManager.INSTANCE.updateAccesses(mapString);
  }

  /**
   * Arguments are newLogin, userId, needsKey and an encoded map. Boolean.parseBoolean treats only
   * a case-insensitive "true" as true.
   */
  private void persistEditions(String[] commandArgs) {
    boolean newLogin = Boolean.parseBoolean(commandArgs[0]);
    String userId = commandArgs[1];
    boolean needsKey = Boolean.parseBoolean(commandArgs[2]);
    String mapString = DecodeUtils.decode(commandArgs[3]);
    // The host persists the data whether or not the map is empty.
    controller.persistEditions(userId, needsKey, mapString);
    // A decoded map shorter than three characters, such as "{}", counts as empty. Accesses are
    // then cleared only for a new login, and downloads are not refreshed.
    if (mapString.length() < 3) {
      if (newLogin) {
        DownloadsManager.INSTANCE.updateAccesses("");
      }
      return;
    }
    DownloadsManager.INSTANCE.updateAccesses(userId);
    DownloadsManager.INSTANCE.refresh();
  }

  private void updateDownloadedEdition(String editionIdString) {
    long editionId = Long.parseLong(editionIdString);
    DownloadsManager.INSTANCE.updateDownloadedEdition(editionId);
  }

  private void saveThumbnail(String[] commandArgs) {
    // Only IllegalArgumentException is swallowed; any other exception from the saver propagates to
    // shouldOverrideUrlLoading.
    try {
      ThumbnailSaver.INSTANCE.save(commandArgs);
    } catch (IllegalArgumentException e) {
      // Malformed thumbnail data is ignored
    }
  }

  private void requestFixedLayoutViewOpenLive(String editionId) {
    controller.callSideJs("AppApi.editions.requestFixedLayoutViewOpenLive", editionId);
  }

  private void requestEditionDownload(String editionId) {
    controller.callSideJs("AppApi.editions.requestEditionDownload", editionId);
  }

  private void requestLatestEdition(String catId) {
    controller.showLatestEdition(catId);
  }

  private void selectCategory(String catId) {
    controller.selectCategory(catId);
  }

  private void sendKeyForEdition(String editionId) {
    controller.callSideJs("AppApi.editions.trySendKeyForId", editionId);
  }

  private void goForgotPassword(String email) {
    controller.showForgotPassword(email);
  }

  private void showLoginBox(String[] commandArgs) {
    // Passes all remaining segments to decodeJoined, so parts split off by colons in the message
    // are not dropped.
    String message = DecodeUtils.decodeJoined(commandArgs);
    controller.showLoginBox(message);
    controller.hideSideWebView();
  }

  private void showSamlLoginBoxMessage(String encodedMessage) {
    controller.showLoginBox(DecodeUtils.decode(encodedMessage));
  }

  private void showLoginMessage(String encodedMessage, String isErrorString) {
    // Any value other than a case-insensitive "true" shows the message as a non-error.
    boolean isError = isErrorString.equalsIgnoreCase("true");
    controller.showLoginBoxMessage(DecodeUtils.decode(encodedMessage), isError);
  }

  private void showSamlSessionError(String message, String cssClass) {
    controller.callSideJs("AppApi.saml.goSessionError", JsUtils.toJsString(message), JsUtils.toJsString(cssClass));
  }

  private void showCannotOpenEdition(String[] commandArgs) {
    String editionId = commandArgs[0];
    String templateSwitch = commandArgs[1];
    controller.callSideJs("AppApi.editions.displayCannotOpenEditionUI", editionId, templateSwitch);
  }

  /**
   * Opens an edition through the side view's magic-link handler, giving it the local file path and
   * the current session user's access for that edition.
   */
  private void openEdition(String[] commandArgs) {
    String editionId = commandArgs[0];
    long editionIdLong;
    try {
      editionIdLong = Long.parseLong(editionId);
    } catch (NumberFormatException e) {
      Log.e("goEdition", "Could not parse editionId", e);
      return;
    }

    String currentFrag = "-1";
    // The optional second segment is used only when it is all digits: "yudu:goEdition:42:7" gives
    // "7", while "yudu:goEdition:42:abc" keeps "-1".
    if (commandArgs.length >= 2 && TextUtils.isDigitsOnly(commandArgs[1])) {
      currentFrag = commandArgs[1];
    }

    String filePath = DownloadsManager.INSTANCE.getFilePath(editionIdLong);

    SessionStore sessionStore = Reader.getSessionStore();
    String sessionData = sessionStore.getSessionData();
    // Access is looked up for the user id stored in the current session, not one supplied by the
    // page.
    String accessString = AccessStore.INSTANCE.getAccess(sessionStore.getUserId(sessionData), editionIdLong).getAccessibilityString();
    // The edition id and fragment go to JS unquoted as numbers; the path and access string are
    // quoted by toJsString.
    controller.callSideJs("AppApi.magicLinks.goEdition", editionId, currentFrag, JsUtils.toJsString(filePath), JsUtils
        .toJsString(accessString));
  }

  private void goCategory(String categoryId) {
    controller.callSideJs("AppApi.magicLinks.goCategory", JsUtils.toJsString(categoryId));
  }

  private void postWeb(String encodedTitle, String encodedUrl, String isWebview) {
    String decodedTitle = DecodeUtils.decode(encodedTitle);
    String decodedUrl = DecodeUtils.decode(encodedUrl);
    // Only the exact, case-sensitive "true" marks the target as a webview page.
    controller.postWeb(decodedTitle, decodedUrl, isWebview.equals("true"));
    controller.hideSideWebView();
  }

  private void goSession(String redirectUrl) {
    controller.callSideJs("AppApi.saml.goSession", JsUtils.toJsString(redirectUrl));
  }

  private void openWebPage(String encodedUrl) {
    String decodedUrl = DecodeUtils.decode(encodedUrl);
    // Side URLs load in the side view and others in the main view; the side view is hidden in both
    // cases.
    if (UrlUtils.isSideUrl(decodedUrl)) {
      controller.loadSideUrl(decodedUrl);
    } else {
      controller.loadMainUrl(decodedUrl);
    }
    controller.hideSideWebView();
  }

  private String buildAssetUrl(String assetUrl) {
    return "file:///android_asset/content/" + DecodeUtils.decode(assetUrl);
  }

  private void openUri(String assetUrl) {
    controller.loadMainUrl(buildAssetUrl(assetUrl));
    controller.hideSideWebView();
  }

  private void submitCredentials(String email, String password) {
    controller.submitCredentials(email, password);
  }

  private void setAppLockedState(String lockedString) {
    boolean lockedState = lockedString.equalsIgnoreCase("true");
    controller.setAppLocked(lockedState);
  }

  private void setBillingData(String canOpenPurchaseUIString, String currencyCode) {
    boolean canOpenPurchaseUI = Boolean.parseBoolean(canOpenPurchaseUIString);
    controller.setBillingData(canOpenPurchaseUI, currencyCode);
  }

  private void requestRestrictedEdition(String[] commandArgs) {
    String editionId = commandArgs[0];

    // When the second argument is "true" the download attempt is tried with an empty JS string
    // literal as its second argument; otherwise the edition is requested.
    if (Boolean.parseBoolean(commandArgs[1])) {
      controller.callSideJs("AppApi.editions.tryOpenRestrictedWithFreePagesDownload", editionId, "\"\"");
    } else {
      controller.callSideJs("AppApi.editions.requestRestrictedWithFreePagesEdition", editionId);
    }
  }

  private void requestSuperLogin(String[] commandArgs) {
    // Quotes each argument in place. The array is the fresh copy made by copyOfRange, so
    // urlComponents is not changed.
    for (int i = 0; i < commandArgs.length; i++) {
      commandArgs[i] = JsUtils.toJsString(commandArgs[i]);
    }
    controller.callMainJs("wrapperAction.superLogin", commandArgs);
  }

  private void sendSessionData(String sessionDataString) {
    Reader.getSessionStore().saveSessionData(DecodeUtils.decode(sessionDataString));
  }

  private void requestEdition(String[] commandArgs) {
    // The category id and fromCats are passed to JS as they arrive; only the optional third
    // argument, a user id, is quoted.
    String encodedCatId = commandArgs[0];
    String fromCats = commandArgs[1];

    if (commandArgs.length >= 3) {
      String encodedUserId = JsUtils.toJsString(commandArgs[2]);
      controller.callSideJs("AppApi.editions.requestEdition", encodedCatId, fromCats, encodedUserId);
    } else {
      controller.callSideJs("AppApi.editions.requestEdition", encodedCatId, fromCats);
    }
  }

  private void openExternalUrl(String externalUrl) {
    controller.callSideJs("AppApi.utils.openExternalUrl", JsUtils.toJsString(externalUrl));
  }

  private void openInBrowser(String encodedUrl) {
    String decodedUrl = DecodeUtils.decode(encodedUrl);
    launchBrowserIntent(decodedUrl);
  }

  private void showModal(String[] commandArgs) {
    String url = DecodeUtils.decodeJoined(commandArgs);
    controller.openInAppBrowser(url);
    controller.hideSideWebView();
  }

  private void showEditionModal(String[] commandArgs) {
    String url = DecodeUtils.decodeJoined(commandArgs);
    controller.openEditionModal(url);
    controller.hideSideWebView();
  }

  private void tryPurchaseEdition(String bundleId) {
    controller.tryPurchaseEdition(bundleId);
  }

  private void openEditionAndCategories(String showcaseId, String categoriesString) {
    showEditionList(showcaseId);
    loadCategories(categoriesString);
  }

  private void storeLiveUrl(String editionIdString) {
    long editionId = Long.parseLong(editionIdString);
    String liveUrl = DownloadsManager.INSTANCE.getLiveUrl(editionId);
    // The live URL is wrapped in plain double quotes rather than passed through toJsString.
    controller.callMainJs("wrapperAction.storeLiveUrl", "\"" + liveUrl + "\"");
  }

  private void loadCategories(String categoriesString) {
    // Does nothing unless categories are enabled. JS receives the still-encoded string, while the
    // host receives the decoded one.
    if (CategoriesState.INSTANCE.isEnabled()) {
      controller.callMainJs("AppApi.categoriesList", categoriesString);
      controller.setCategories(DecodeUtils.decode(categoriesString));
    }
  }

  private void showEditionList(String showcaseId) {
    controller.showEditionList(showcaseId);
  }

  private void openPurchaseView(String bundleIdString, String returnSchemeRoot) {
    long bundleId = Long.parseLong(bundleIdString);
    String returnSchemePrefix = DecodeUtils.decode(returnSchemeRoot);
    controller.openPurchaseView(bundleId, returnSchemePrefix);
  }

  private void purchaseVerificationDone(String successfulString) {
    controller.onPurchaseVerificationDone(successfulString);
  }

  /**
   * On a JSON parse failure the error is logged and ConfigValues.load is not called.
   */
  private void loadConfigValues(String configValuesString) {
    try {
      JSONObject jsonObject = new JSONObject(DecodeUtils.decode(configValuesString));
      ConfigValues.load(jsonObject);
    } catch (JSONException e) {
      Log.e("ConfigValues", "Failed to load the config values", e);
    }
  }

  /**
   * On a JSON parse failure the error is logged and StringValues.load is not called.
   */
  private void loadStringValues(String stringValuesString) {
    try {
      JSONObject jsonObject = new JSONObject(DecodeUtils.decode(stringValuesString));
      StringValues.load(jsonObject);
    } catch (JSONException e) {
      Log.e("StringValues", "Failed to load the string values", e);
    }
  }

  private void cancelDownload(String editionIdString) {
    // A non-numeric id throws NumberFormatException, which is not caught here.
    long editionId = Long.parseLong(editionIdString);
    DownloadsManager.INSTANCE.cancelDownload(editionId);
  }

  private void deleteDownload(String editionIdString) {
    long editionId = Long.parseLong(editionIdString);
    DownloadsManager.INSTANCE.deleteDownload(editionId);
  }

  private void requestDownload(String token) {
    // The token is handed to Download.createFromEncodedString, which builds the Download object
    // queued with the manager.
    Download download = Download.createFromEncodedString(token);
    DownloadsManager.INSTANCE.requestDownload(download);
  }

  private void openDownloadedEditionInPreferredView(String[] urlComponents) {
    String editionIdString = urlComponents[2];
    // A fourth segment selects the query-string variant; its value is decoded, then quoted for JS.
    if (urlComponents.length > 3) {
      String encodedExtraArgs = JsUtils.toJsString(DecodeUtils.decode(urlComponents[3]));
      controller.callSideJs("AppApi.editions.openDownloadedEditionInPreferredViewWithQueryString",
          editionIdString,
          encodedExtraArgs);
    } else {
      controller.callSideJs("AppApi.editions.openDownloadedEditionInPreferredView", editionIdString);
    }
  }

  /**
   * Segments are id at 2, expiry flag at 3, user id at 4, view type at 5 and optional encoded
   * extra arguments at 6. An example is "yudu:openDownloadedEdition:42:false:u1:article_view" with
   * no extras.
   */
  private void openDownloadedEditionView(String[] urlComponents) {
    String editionIdString = urlComponents[2];
    long editionId = Long.parseLong(editionIdString);
    // BooleanUtils.toBoolean also accepts forms such as "yes" and "on", case-insensitively.
    boolean editionHasExpired = BooleanUtils.toBoolean(urlComponents[3]);

    String userId = urlComponents[4];
    Access access = AccessStore.INSTANCE.getAccess(userId, editionId);

    // An access whose edition id is zero or negative is treated as no access, and the cannot-open
    // UI is shown with its template switch set to "true".
    if (access.getEditionId() <= 0) {
      controller.callSideJs("AppApi.editions.displayCannotOpenEditionUI", editionIdString, "true");
    } else {
      String extraArgs = null;
      if (urlComponents.length > 6) {
        extraArgs = urlComponents[6];
      }

      if (extraArgs != null) {
        extraArgs = DecodeUtils.decode(extraArgs);
      }

      // A view type other than the two listed opens nothing.
      switch (urlComponents[5]) {
        case "article_view":
          openDownloadedArticleView(editionId, access.getNeedsKey(), extraArgs);
          break;
        case "fixed_layout_view":
          openDownloadedFixedLayout(editionId, access.getNeedsKey(), editionHasExpired, extraArgs);
          break;
      }
    }
  }

  /**
   * The JS view state is updated only when the manager reports the edition opened; the caller
   * ignores the returned flag.
   */
  private boolean openDownloadedArticleView(long editionId, boolean userNeedsKey, String extraArgs) {
    boolean success = DownloadsManager.INSTANCE.openArticleView(editionId, userNeedsKey, extraArgs);
    if (success) {
      controller.callSideJs("AppApi.viewState.articleViewDownloadOpened", Long.toString(editionId));
    }
    return success;
  }

  /**
   * Like openDownloadedArticleView, but also passes the expiry flag to the manager.
   */
  private boolean openDownloadedFixedLayout(long editionId, boolean userNeedsKey, boolean hasExpired, String extraArgs) {
    boolean success = DownloadsManager.INSTANCE.openFixedLayout(editionId, userNeedsKey, hasExpired, extraArgs);
    if (success) {
      controller.callSideJs("AppApi.viewState.fixedLayoutViewDownloadOpened", Long.toString(editionId));
    }
    return success;
  }

  // Collects the parts of a split command and dispatches it once every part has arrived
  private void handleMultipart(String[] commandArgs, WebView webView) {
    // Arguments are command hash, zero-based part index, total part count and the part's data.
    String commandHash = commandArgs[0];
    int index = Integer.parseInt(commandArgs[1]);
    int numParts = Integer.parseInt(commandArgs[2]);

    // Later parts fill their slot, and completion is checked only here. Parts arriving in the
    // order 1, 0, 2 of a three-part command dispatch after the third.
    if (pendingParts.containsKey(commandHash)) {
      String[] commandParts = pendingParts.get(commandHash);
      commandParts[index] = commandArgs[3];
      if (noneBlank(commandParts)) {
        pendingParts.remove(commandHash);
        // Parts are joined in index order regardless of arrival order, decoded into a full URL and
        // re-dispatched as if the WebView had navigated to it.
        shouldOverrideUrlLoading(webView, DecodeUtils.decode(TextUtils.join("", commandParts)));
      }
    } else {
      // The first part seen sizes the array from its own part count.
      String[] commandParts = new String[numParts];
      commandParts[index] = commandArgs[3];
      pendingParts.put(commandHash, commandParts);
    }
  }

  /**
   * StringUtils.isBlank is true for null, empty and whitespace-only strings, so unfilled null
   * slots, and any part that is only whitespace, count as missing.
   */
  private boolean noneBlank(String[] list) {
    for (String str : list) {
      if (StringUtils.isBlank(str)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Handles goLatestEdition: the user id is taken decoded from the command, unlike openEdition,
   * which uses the session's user.
   */
  private void openEditionWithAccess(String encodedUserId, String editionIdPart) {
    Long editionId = Long.parseLong(editionIdPart);
    String userId = DecodeUtils.decode(encodedUserId);
    Access access = AccessStore.INSTANCE.getAccess(userId, editionId);
    String accessString = access.getAccessibilityString();
    String filePath = DownloadsManager.INSTANCE.getFilePath(editionId);
    controller.openLatestEdition(editionId, accessString, filePath);
  }

  private void showSettings() {
    controller.showSettings();
    controller.hideSideWebView();
  }

  /**
   * Returns true so unknown commands are still consumed.
   */
  private boolean logUnimplementedScheme(String command) {
    Log.d("NotImplementedScheme", command);
    return true;
  }

  /**
   * The order of checks matters. Side URLs that are not edition modals load in the side view;
   * external URLs open the system browser; edition modals open as modals; anything else opens the
   * in-app browser.
   */
  private boolean routeUrl(String url) {
    if (UrlUtils.isSideUrl(url) && !UrlUtils.isEditionModalUrl(url)) {
      controller.loadSideUrl(url);
      return true;
    }
    if (UrlUtils.isExternalUrl(url)) {
      launchBrowserIntent(url);
      return true;
    }
    if (UrlUtils.isEditionModalUrl(url)) {
      controller.openEditionModal(url);
      return true;
    }
    // Inside the in-app browser the URL is not reopened; returning false lets that WebView load it
    // itself.
    if (subfragmentType != WebViewFragment.SubfragmentType.IN_APP_BROWSER_SUBFRAGMENT) {
      controller.openInAppBrowser(url);
      return true;
    }
    return false;
  }

  private void launchBrowserIntent(String targetUrl) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
    // The host starts the intent and uses the given string resource as its failure message.
    controller.startIntent(intent, R.string.browser_intent_failure_message);
  }

  private void sendMail(String query) {
    // The whole mailto URL becomes the intent data, and a chooser titled from StringValues lets
    // the user pick a mail app.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(query));
    String chooserTitle = StringValues.get("native.sendToIntent.chooser.title");
    controller.startIntent(Intent.createChooser(intent, chooserTitle), R.string.mailto_intent_failure_message);
  }

  private void dialPhoneNumber(String url) {
    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
    controller.startIntent(intent, R.string.tel_intent_failure_message);
  }

  private void showUpdateAvailableModal(String modalString) {
    controller.callSideJs("AppApi.editions.showUpdateAvailableModal", modalString);
  }

  private void showDownloadingModal(String modalString) {
    controller.callSideJs("AppApi.editions.showDownloadingModal", modalString);
  }

  private void reloadMain(String replacingSource) {
    controller.reloadMain(replacingSource);
  }

  /**
   * Handles bare two-segment commands. Each known action returns true after doing its work, and
   * unknown actions are logged and still consumed.
   */
  private boolean handleAppAction(Context context, String appAction) {
    switch (appAction) {
      case "classifyDevice":
        String deviceClassification = Reader.getDeviceClassifier().classify();
        // The device classification is sent back to whichever web view asked.
        if (fragmentType == WebViewFragment.FragmentType.MAIN_FRAGMENT) {
          controller.callMainJs("AppApi.device.nativeClassification", JsUtils.toJsString(deviceClassification));
        } else if (fragmentType == WebViewFragment.FragmentType.SIDE_FRAGMENT) {
          controller.callSideJs("AppApi.device.nativeClassification", JsUtils.toJsString(deviceClassification));
        }
        return true;
      case "downloadRefresh":
        DownloadsManager.INSTANCE.refresh();
        return true;
      case "editionsGiveList":
        controller.callSideJs("AppApi.editions.giveList");
        return true;
      case "confirmEditionListRetrieved":
        controller.callSideJs("AppApi.editions.confirmListRetrieved");
        return true;
      case "fetchSessionData":
        sendUserSessionData();
        return true;
      case "goSettings":
        showSettings();
        return true;
      case "goHelp":
        controller.callSideJs("AppApi.magicLinks.goHelp");
        return true;
      case "goHome":
        controller.callSideJs("AppApi.magicLinks.goHome");
        return true;
      case "goLogin":
        controller.callSideJs("AppApi.magicLinks.goLogin");
        return true;
      case "goLogout":
        controller.callSideJs("AppApi.magicLinks.goLogout");
        return true;
      case "goToMyDownloads":
        controller.callSideJs("AppApi.magicLinks.goToMyDownloads");
        return true;
      case "goToMyEditions":
        controller.callSideJs("AppApi.magicLinks.goToMyEditions");
        return true;
      case "goToMyOwned":
        controller.callSideJs("AppApi.magicLinks.goToMyOwned");
        return true;
      case "hideSideWebView":
        controller.hideSideWebView();
        return true;
      case "loggedIn":
      // Both session changes trigger the same Firebase update, using the application context
      // passed in from the WebView.
      case "loggedOut":
        FirebaseHelper.onSessionChanged(context);
        return true;
      case "loginBoxClose":
        controller.closeLoginBox();
        return true;
      case "samlLoginBoxClose":
        controller.closeSamlLoginBox();
        return true;
      case "readerNeedsCredentials":
        controller.callSideJs("AppApi.session.readerCredentialsRequest");
        return true;
      // Consumed with no native action.
      case "ready":
        return true;
      case "removeSessionData":
        Reader.getSessionStore().removeSessionData();
        return true;
      case "showSideWebView":
        controller.showSideWebView();
        return true;
      case "startNoConnectionMode":
        controller.callMainJs("AppApi.startNoConnectionMode");
        return true;
      case "superLogin":
        controller.callSideJs("AppApi.session.tryShowLoginUI", "true");
        return true;
      case "updateDownloadsAccesses":
        // Passes an empty string, the same value persistEditions uses to clear accesses on a new
        // login with an empty map.
        updateDownloadsAccesses("");
        return true;
      default:
        return logUnimplementedScheme(appAction);
    }
  }

  /**
   * Replies to the originating web view with the stored session data; a missing session is sent as
   * an empty string, otherwise the data is encoded first.
   */
  private void sendUserSessionData() {
    SessionStore sessionStore = Reader.getSessionStore();
    String sessionData = sessionStore.getSessionData();
    String encodedSessionData = sessionData == null ? "" : EncodeUtils.encode(sessionData);

    if (fragmentType == WebViewFragment.FragmentType.MAIN_FRAGMENT) {
      controller.callMainJs("AppApi.user.giveSessionData", encodedSessionData);
    } else if (fragmentType == WebViewFragment.FragmentType.SIDE_FRAGMENT) {
      controller.callSideJs("AppApi.user.giveSessionData", encodedSessionData);
    }
  }
}
