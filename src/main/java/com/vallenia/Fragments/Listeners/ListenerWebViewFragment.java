/*
 * Shows a Listener's setup page in a WebView, loading the URL in listenerURL, which must be set
 * before the view is created. Before loading, it adds the access token as an Authorization header
 * when isApiUrl accepts the URL. It then clears all cookies, writes back the remember-me value for
 * the API host, and starts the load from the cookie removal callback. After each page finishes, a
 * script adjusts the page body. Links open inside the same WebView, and back walks its history
 * before leaving the fragment.
 */
package com.vallenia.Fragments.Listeners;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.vallenia.Fragments.BaseFragment;
import com.vallenia.R;
import com.vallenia.application.Vallenia;
import com.vallenia.networking.ValleniaCommunicator;

import java.util.HashMap;

public class ListenerWebViewFragment extends BaseFragment {

    private ProgressDialog progressDialog;
    private WebView myWebView;
    public String listenerURL = "";
    private boolean isKeyboardOpen = false;

    /**
     * Back first steps through the page history inside the WebView and leaves the fragment only
     * when there is no history left.
     */
    public boolean onBackPressed ()
    {
        if (myWebView.canGoBack()) {
            myWebView.goBack();
        } else {
            goBack();
        }
        return  true;
    }

    public void updateHeader ()
    {
        Vallenia.mainActivity.setTextHeader("SETUP LISTENER");
        Vallenia.mainActivity.setBackAction(true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    public void CustomBackAction()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        myView = inflater.inflate(R.layout.fragment_listener_web_view, container, false);

        this.updateHeader();
        ValleniaCommunicator comm = new ValleniaCommunicator(getActivity());
        HashMap<String, String> headers = new HashMap<String, String>();
        // The access token is added only for URLs that isApiUrl accepts, so other hosts never
        // receive it.
        if (isApiUrl(listenerURL)) {
            headers.put("Authorization", comm.getAccessTokenWithPrefix());
        }

        myWebView = (WebView) myView.findViewById(R.id.myWebView);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies for the API host are read before everything is removed, so the remember-me value
        // can be written back afterwards.
        String cookies = cookieManager.getCookie("https://api.commandhub.example");
        String cookieValue = "";

        // Keep only the remember-me cookie, everything else is cleared
        if (cookies != null) {
            String cookieParts[] = cookies.split(";");
            for (String cookie : cookieParts) {
                // Takes the text after the first '=', so " remember-me=abc" gives "abc". If
                // several parts contain the name, the last one wins.
                if (cookie.contains("remember-me")) cookieValue = cookie.substring(cookie.indexOf('=') + 1);
            }
        }

        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean aBoolean) {
                Log.d("WEBVIEW COOKIES", "Cookie removed: " + aBoolean);
                // The removal runs in the background, so the page loads only once it is done.
                myWebView.loadUrl(listenerURL, headers);
            }
        });

        if (!cookieValue.isEmpty()) {
            cookieManager.setCookie("https://api.commandhub.example", "remember-me=" + cookieValue);
        }

        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Runs on every finished page, including pages reached through links, and removes
                // the full_height class from the body.
                myWebView.loadUrl("javascript: document.body.classList.remove('full_height'); console.log('HOLA DONE')");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load every link itself, so navigation stays
                // inside this screen and its history.
                return false;
            }

        });

        // Scripts must be enabled for the page itself and for the javascript: call in
        // onPageFinished.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.clearCache(true);

        return myView;
    }

    private static boolean isApiUrl(String url)
    {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri api = Uri.parse("https://api.commandhub.example");
        return "https".equalsIgnoreCase(target.getScheme())
                && api.getHost().equalsIgnoreCase(target.getHost());
    }

    private void setupSoftKeyboard()
    {
        // The listener fires on each layout pass. isKeyboardOpen makes the layout params change
        // only when the keyboard state switches, not on every pass.
        myView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            Rect r = new Rect();
            myView.getWindowVisibleDisplayFrame(r);
            myView.getWindowVisibleDisplayFrame(r);
            final int screenHeight = myView.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - r.bottom;


            if (myView.getRootView().getHeight() - (r.bottom - r.top) > 500) { // if more than 500 pixels, its probably a keyboard...
                if (!isKeyboardOpen) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, keypadHeight);
                    myView.setLayoutParams(params);
                    isKeyboardOpen = true;

                }
            }
            else if (isKeyboardOpen) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                myView.setLayoutParams(params);
                isKeyboardOpen = false;
            }
            }
        });
    }

}
