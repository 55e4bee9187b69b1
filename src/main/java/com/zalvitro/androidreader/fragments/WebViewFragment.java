/*
 * Wraps one WebView that loads a given URL, with JavaScript and DOM storage turned on and an
 * AppWebViewClient that reports to the hosting activity. newInstance stores the two types and the
 * URL in the arguments so they survive recreation, and onCreateView reads them back to build the
 * view. callJs runs a JavaScript call in the page and ignores its result.
 */
package com.zalvitro.androidreader.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalvitro.androidreader.AppWebViewClient;
import com.zalvitro.androidreader.WebViewHost;

public class WebViewFragment extends Fragment {
  public enum FragmentType { MAIN_FRAGMENT, SIDE_FRAGMENT }

  public enum SubfragmentType { MAIN_SUBFRAGMENT, IN_APP_BROWSER_SUBFRAGMENT }

  private WebView webView;

  public static WebViewFragment newInstance(FragmentType fragmentType, SubfragmentType subfragmentType, String url) {
    Bundle arguments = new Bundle();
    arguments.putSerializable("fragmentType", fragmentType);
    arguments.putSerializable("subfragmentType", subfragmentType);
    arguments.putString("url", url);
    WebViewFragment fragment = new WebViewFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Bundle arguments = getArguments();
    // A new WebView is made each time the view is created; getWebView returns null before the
    // first onCreateView.
    webView = new WebView(getActivity());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    // The hosting activity must implement WebViewHost, or this cast throws ClassCastException.
    AppWebViewClient client = new AppWebViewClient((WebViewHost) getActivity(),
        (FragmentType) arguments.getSerializable("fragmentType"));
    client.setSubfragmentType((SubfragmentType) arguments.getSerializable("subfragmentType"));
    webView.setWebViewClient(client);
    webView.loadUrl(arguments.getString("url"));
    return webView;
  }

  public WebView getWebView() {
    return webView;
  }

  // Calls function(arg1,arg2) in the page: the arguments are JavaScript already
  public void callJs(String function, String... args) {
    // Example: callJs("f", "\"a\"", "2") evaluates f("a",2).
    webView.evaluateJavascript(function + "(" + TextUtils.join(",", args) + ")", null);
  }
}
