/*
 * Hosts two web views, a main reader view and a side view, each in a WebViewFragment, and carries
 * the WebViewHost calls between them and the native UI. Most calls become JavaScript calls on one
 * of the views, with string arguments quoted by JsUtils.toJsString, or become dialogs, toasts and
 * intents. Overlays stack further main-view fragments on the back stack, and restoreMainView pops
 * all of them. Error messages wait in a queue until onPageReady has run, while login, lock and
 * billing state sit in fields that later calls read.
 */
package com.zalvitro.androidreader;

import air.com.yudu.ReaderAIR2932330.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvitro.androidreader.downloads.AccessStore;
import com.zalvitro.androidreader.downloads.DownloadsManager;
import com.zalvitro.androidreader.fragments.WebViewFragment;
import com.zalvitro.androidreader.fragments.WebViewFragment.FragmentType;
import com.zalvitro.androidreader.fragments.WebViewFragment.SubfragmentType;
import com.zalvitro.androidreader.utils.ConfigValues;
import com.zalvitro.androidreader.utils.DecodeUtils;
import com.zalvitro.androidreader.utils.JsUtils;
import com.zalvitro.androidreader.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements WebViewHost {
  private WebViewFragment mainFragment;
  private WebViewFragment sideFragment;
  /**
   * Decoded error messages waiting to be shown; onPageReady empties it.
   */
  private List<String> queuedMessages = new ArrayList<>();
  /**
   * Set by the first onPageReady and never cleared, so later messages are shown as soon as they
   * are queued.
   */
  private boolean pageReady;
  /**
   * While true the login box cannot be dismissed with the back key.
   */
  private boolean appLocked;
  private AlertDialog loginBox;
  private AlertDialog samlLoginBox;
  /**
   * Set by setBillingData and read by tryPurchaseEdition and openPurchaseView.
   */
  private boolean canOpenPurchaseUI;
  private String currencyCode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // The side URL comes from UrlUtils, which Reader.onCreate fills in; Android runs the
    // application's onCreate before any activity is created.
    mainFragment = WebViewFragment.newInstance(FragmentType.MAIN_FRAGMENT, SubfragmentType.MAIN_SUBFRAGMENT,
        getString(R.string.reader_url));
    sideFragment = WebViewFragment.newInstance(FragmentType.SIDE_FRAGMENT, SubfragmentType.MAIN_SUBFRAGMENT,
        UrlUtils.getSideUrl());
    // commit is asynchronous, so each fragment's web view exists only once this transaction has
    // run and its onCreateView has been called.
    getFragmentManager().beginTransaction()
        .add(R.id.main_container, mainFragment)
        .add(R.id.side_container, sideFragment)
        .commit();
    // DownloadsManager sends its download reports through this host, so this must happen before
    // any download changes are reported.
    DownloadsManager.INSTANCE.setHost(this);
  }

  @Override
  public void callMainJs(String function, String... args) {
    mainFragment.callJs(function, args);
  }

  @Override
  public void callSideJs(String function, String... args) {
    sideFragment.callJs(function, args);
  }

  @Override
  public void loadMainUrl(String url) {
    // Pops any overlays first, because they sit over mainFragment in the same container and would
    // hide the page being loaded.
    restoreMainView();
    mainFragment.getWebView().loadUrl(url);
  }

  @Override
  public void loadSideUrl(String url) {
    sideFragment.getWebView().loadUrl(url);
    showSideWebView();
  }

  @Override
  public void showSideWebView() {
    findViewById(R.id.side_container).setVisibility(View.VISIBLE);
  }

  @Override
  public void hideSideWebView() {
    findViewById(R.id.side_container).setVisibility(View.GONE);
  }

  @Override
  public void hideLoadingView() {
    findViewById(R.id.loading_view).setVisibility(View.GONE);
  }

  @Override
  public void reloadMain(String replacingSource) {
    // The argument is URL-encoded; decoded to an empty string it means reload the current page,
    // otherwise it is the URL to load in its place.
    String source = DecodeUtils.decode(replacingSource);
    if (source.isEmpty()) {
      mainFragment.getWebView().reload();
    } else {
      mainFragment.getWebView().loadUrl(source);
    }
  }

  @Override
  public void openInAppBrowser(String url) {
    openOverlay(SubfragmentType.IN_APP_BROWSER_SUBFRAGMENT, url);
  }

  @Override
  public void openInArticleFragment(String url) {
    openOverlay(SubfragmentType.MAIN_SUBFRAGMENT, url);
  }

  @Override
  public void openEditionModal(String url) {
    openInAppBrowser(url);
  }

  // An overlay is a main web view over the reader, taken off again by restoreMainView
  private void openOverlay(SubfragmentType subfragmentType, String url) {
    // addToBackStack lets the back key and restoreMainView remove the overlay, and
    // executePendingTransactions adds it at once, so findFragmentById on the main container
    // returns it straight away.
    getFragmentManager().beginTransaction()
        .add(R.id.main_container, WebViewFragment.newInstance(FragmentType.MAIN_FRAGMENT, subfragmentType, url))
        .addToBackStack(null)
        .commit();
    getFragmentManager().executePendingTransactions();
  }

  @Override
  public void restoreMainView() {
    // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry, so every overlay goes;
    // mainFragment and sideFragment were added without the back stack and stay.
    getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    setTitle(R.string.app_name);
  }

  @Override
  public void onInAppBrowserPageFinished() {
    // findFragmentById gives the most recently added fragment in the container: the top overlay,
    // or mainFragment when there is none.
    setTitle(((WebViewFragment) getFragmentManager().findFragmentById(R.id.main_container)).getWebView().getTitle());
  }

  @Override
  public void postWeb(String title, String url, boolean isWebview) {
    // A web view post opens in the in-app browser under the given title, which
    // onInAppBrowserPageFinished later replaces with the page's own title; any other post goes to
    // an external app.
    if (isWebview) {
      openInAppBrowser(url);
      setTitle(title);
    } else {
      startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), R.string.browser_intent_failure_message);
    }
  }

  @Override
  public void startIntent(Intent intent, int messageId) {
    // When no app can handle the intent, a toast with the given string resource is shown and the
    // activity carries on.
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void showSettings() {
    // Opens the system details page for this app's own package.
    startIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)),
        R.string.settings_intent_failure_message);
  }

  @Override
  public void onMainPageFinished(String url) {
    callSideJs("AppApi.viewState.mainPageFinished", JsUtils.toJsString(url));
  }

  @Override
  public void queueErrorMessage(String encodedMessage) {
    // If the page is already ready, onPageReady shows the new message immediately and empties the
    // queue again.
    queuedMessages.add(DecodeUtils.decode(encodedMessage));
    if (pageReady) {
      onPageReady();
    }
  }

  @Override
  public void onPageReady() {
    pageReady = true;
    // Toasts appear in the order the messages were queued.
    for (String message : queuedMessages) {
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    queuedMessages.clear();
  }

  @Override
  public void handleArticleViewCommand(String url) {
    callMainJs("AppApi.articleView.handleCommand", JsUtils.toJsString(url));
  }

  @Override
  public void onArticleViewExited(String url) {
    callSideJs("AppApi.articleView.exited", JsUtils.toJsString(url));
  }

  @Override
  public void showEditionList(String showcaseId) {
    restoreMainView();
    // showcaseId goes into the call unquoted, so it must already be a JavaScript expression such
    // as a number.
    callMainJs("AppApi.showEditionList", showcaseId);
  }

  @Override
  public void setCategories(String categories) {
    callSideJs("AppApi.sidebar.setCategories", JsUtils.toJsString(categories));
  }

  @Override
  public void selectCategory(String catId) {
    callMainJs("AppApi.selectCategory", JsUtils.toJsString(catId));
    hideSideWebView();
  }

  @Override
  public void showLatestEdition(String catId) {
    callSideJs("AppApi.editions.requestLatestEdition", JsUtils.toJsString(catId));
  }

  @Override
  public void openLatestEdition(Long editionId, String accessString, String filePath) {
    // The edition id is passed as a number literal, "-1" as a fixed second argument, and the path
    // and access string as quoted strings.
    callSideJs("AppApi.magicLinks.goEdition", editionId.toString(), "-1", JsUtils.toJsString(filePath),
        JsUtils.toJsString(accessString));
  }

  @Override
  public void persistEditions(String userId, boolean needsKey, String mapString) {
    AccessStore.INSTANCE.saveAccesses(userId, needsKey, mapString);
  }

  @Override
  public void showLoginBox(String message) {
    // Dismisses any earlier box so that only one is open; loginBox always refers to the newest
    // one.
    closeLoginBox();
    EditText email = new EditText(this);
    email.setHint(R.string.email_hint);
    EditText password = new EditText(this);
    password.setHint(R.string.password_hint);
    // Masks the typed password.
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    LinearLayout fields = new LinearLayout(this);
    fields.setOrientation(LinearLayout.VERTICAL);
    fields.addView(email);
    fields.addView(password);
    // The button handler reads both fields when it is pressed and sends them to the side view.
    loginBox = new AlertDialog.Builder(this)
        .setMessage(message)
        .setView(fields)
        .setPositiveButton(R.string.login_button,
            (dialog, which) -> submitCredentials(email.getText().toString(), password.getText().toString()))
        .setCancelable(!appLocked)
        .show();
  }

  @Override
  public void showLoginBoxMessage(String message, boolean isError) {
    // An error message is coloured red over its whole length.
    SpannableString text = new SpannableString(message);
    if (isError) {
      text.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), 0);
    }
    // With no box showing, a new one is opened first, so loginBox is set before its message is
    // replaced by the styled text.
    if (loginBox == null || !loginBox.isShowing()) {
      showLoginBox(message);
    }
    loginBox.setMessage(text);
  }

  @Override
  public void closeLoginBox() {
    if (loginBox != null) {
      loginBox.dismiss();
    }
  }

  @Override
  public void submitCredentials(String email, String password) {
    callSideJs("AppApi.session.submitCredentials", JsUtils.toJsString(email), JsUtils.toJsString(password));
  }

  @Override
  public void showForgotPassword(String email) {
    closeLoginBox();
    callSideJs("AppApi.session.forgotPassword", JsUtils.toJsString(DecodeUtils.decode(email)));
    showSideWebView();
  }

  @Override
  public void showSamlLoginBox(String message, String cancelable) {
    closeSamlLoginBox();
    // The box can be cancelled only when the string is "true" in any letter case; null or any
    // other text gives a box that cannot be cancelled.
    samlLoginBox = new AlertDialog.Builder(this)
        .setMessage(message)
        .setCancelable(Boolean.parseBoolean(cancelable))
        .setPositiveButton(R.string.login_button, (dialog, which) -> {
          callSideJs("AppApi.saml.login");
          showSideWebView();
        })
        .show();
  }

  @Override
  public void closeSamlLoginBox() {
    if (samlLoginBox != null) {
      samlLoginBox.dismiss();
    }
  }

  @Override
  public void setAppLocked(boolean locked) {
    // Also changes an open box, so locking applies without reopening it.
    appLocked = locked;
    if (loginBox != null) {
      loginBox.setCancelable(!locked);
    }
  }

  @Override
  public void setBillingData(boolean canOpenPurchaseUI, String currencyCode) {
    this.canOpenPurchaseUI = canOpenPurchaseUI;
    this.currencyCode = currencyCode;
  }

  @Override
  public void tryPurchaseEdition(String bundleId) {
    // bundleId is passed unquoted, while the currency code set by setBillingData is quoted.
    if (canOpenPurchaseUI) {
      callSideJs("AppApi.purchases.tryPurchase", bundleId, JsUtils.toJsString(currencyCode));
    } else {
      Toast.makeText(this, R.string.purchase_unavailable_message, Toast.LENGTH_LONG).show();
    }
  }

  // The web store's page; it ends by navigating to <returnSchemePrefix>purchaseVerificationDone:<true|false>
  @Override
  public void openPurchaseView(long bundleId, String returnSchemePrefix) {
    // Example: bundleId 42 with currency "EUR" gives
    // purchaseUrl?bundleId=42&currency=EUR&returnScheme= followed by the prefix with its ':' and
    // '/' escaped by Uri.encode.
    openInAppBrowser(ConfigValues.getString("purchaseUrl") + "?bundleId=" + bundleId + "&currency=" + currencyCode
        + "&returnScheme=" + Uri.encode(returnSchemePrefix));
  }

  @Override
  public void onPurchaseVerificationDone(String successfulString) {
    // Closes the purchase page before reporting the result.
    restoreMainView();
    // Only "true", in any letter case, counts as success.
    boolean successful = Boolean.parseBoolean(successfulString);
    Toast.makeText(this, successful ? R.string.purchase_success_message : R.string.purchase_failure_message,
        Toast.LENGTH_LONG).show();
    if (successful) {
      // After a purchase the side view is asked to give its edition list again.
      callSideJs("AppApi.editions.giveList");
    }
  }
}
