package com.vallenia.Fragments;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallenia.R;
import com.vallenia.application.Vallenia;

public class WebViewFragment extends DialogFragment {
    public WebViewFragment() {
        // Required empty public constructor
    }
    /**
     * Must be set before the view is created, because onCreateView loads it once the cookies are
     * cleared.
     */
    public String url = "";

    private WebView myWebView;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_web_view, container, false);
        View btnBack = myView.findViewById(R.id.btnBack);

        myWebView = (WebView) myView.findViewById(R.id.myWebView);
        // CookieManager is shared by every WebView in the process, so this clears cookies for the
        // whole app. The removal runs in the background; the callback logs whether any were
        // removed and then loads the page.
        android.webkit.CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
              Log.d("WEBVIEW COOKIES", "Cookie removed: " + aBoolean);
              myWebView.loadUrl(url, null);
            }
        });

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request.getUrl() != null && request.getUrl().toString().contains("vallenia://oauth")) {
                    Vallenia.mainActivity.handleAuthCallbackSchemeLaunch(request.getUrl());
                    dismiss();
                }
            }
        });

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return myView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect when it is called before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);

    }
}
