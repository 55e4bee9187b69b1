/*
 * Declares what the web views and the download code can ask of the activity: loading, showing and
 * hiding the main and side views, running JavaScript in either, opening overlays, login and SAML
 * dialogs, edition handling and purchases. MainActivity implements it, and DownloadsManager
 * reaches it through setHost.
 */
package com.zalvitro.androidreader;

import android.content.Intent;

// The host activity of the web views, as their AppWebViewClient calls it
public interface WebViewHost {
  /**
   * The arguments are inserted into the call as JavaScript source, so string arguments must
   * already be quoted, as JsUtils.toJsString does.
   */
  void callMainJs(String function, String... args);

  void callSideJs(String function, String... args);

  void loadMainUrl(String url);

  void loadSideUrl(String url);

  void showSideWebView();

  void hideSideWebView();

  void hideLoadingView();

  void reloadMain(String replacingSource);

  void openInAppBrowser(String url);

  void openInArticleFragment(String url);

  void openEditionModal(String url);

  void restoreMainView();

  void onInAppBrowserPageFinished();

  void postWeb(String title, String url, boolean isWebview);

  void startIntent(Intent intent, int messageId);

  void showSettings();

  void onMainPageFinished(String url);

  void queueErrorMessage(String encodedMessage);

  void onPageReady();

  void handleArticleViewCommand(String url);

  void onArticleViewExited(String url);

  void showEditionList(String showcaseId);

  void setCategories(String categories);

  void selectCategory(String catId);

  void showLatestEdition(String catId);

  void openLatestEdition(Long editionId, String accessString, String filePath);

  void persistEditions(String userId, boolean needsKey, String mapString);

  void showLoginBox(String message);

  void showLoginBoxMessage(String message, boolean isError);

  void closeLoginBox();

  void submitCredentials(String email, String password);

  void showForgotPassword(String email);

  /**
   * cancelable is a boolean written as text, such as "true".
   */
  void showSamlLoginBox(String message, String cancelable);

  void closeSamlLoginBox();

  void setAppLocked(boolean locked);

  void setBillingData(boolean canOpenPurchaseUI, String currencyCode);

  void tryPurchaseEdition(String bundleId);

  void openPurchaseView(long bundleId, String returnSchemePrefix);

  void onPurchaseVerificationDone(String successfulString);
}
