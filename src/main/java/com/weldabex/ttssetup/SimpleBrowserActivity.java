/*
 * Shows a web page in an in-app WebView and closes itself when navigation reaches a caller-given
 * URL prefix or, in cookie-clearing mode, after a page finishes loading. The launching intent
 * supplies the start page, the finish prefix and the cookie list. onCreate stores these in fields,
 * and the inner WebViewClient reads those fields on each navigation and page load. onDestroy
 * detaches and destroys the WebView.
 */
package com.weldabex.ttssetup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

public class SimpleBrowserActivity extends AppCompatActivity {
    protected WebView webView;
    private String mFinishUrl = null;
    private String mClearCookies = null;
    private boolean mIsDarkTheme = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // picks up the saved app style.
        StyleManager.applyAppStyle(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
        webView = (WebView) findViewById(R.id.webkit);
        // WebView timers are shared by every WebView in the process, so this undoes a pause left
        // by another one.
        webView.resumeTimers();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SimpleWebViewClient());

        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            mFinishUrl = intent.getStringExtra("finishUrl");
            mClearCookies = intent.getStringExtra("clearCookie");
            // Without a url extra nothing is loaded, though finishUrl and clearCookie are still
            // kept.
            if (url != null)
                webView.loadUrl(url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The view is removed from its parent before destroy(), so the WebView being torn down is
        // no longer attached.
        if (webView != null && webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        }
        webView = null;
        super.onDestroy();
    }

    public class SimpleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is a prefix match: a navigation whose URL starts with finishUrl, including one
            // with extra path or query, ends the activity with RESULT_OK. Every other URL loads in
            // this same view, and returning true keeps all navigation in-app.
            if (url != null && mFinishUrl != null && url.startsWith(mFinishUrl)) {
                setResult(RESULT_OK);
                finish();
            }
            else
                view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A non-null clearCookie extra turns the activity into a cookie wiper that closes
            // after a finished page.
            if (mClearCookies != null) {
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // The value * means every cookie currently stored for this page URL. The field
                    // is replaced by that cookie string, so later loads reuse the fetched list.
                    if ("*".equals(mClearCookies))
                        mClearCookies = cookieManager.getCookie(url);
                    String[] cookies = mClearCookies.split(";");
                    String host = (new URI(url)).getHost();
                    if (host.startsWith("www."))
                        host = host.substring(4);
                    for (String s : cookies) {
                        // Only the name before '=' is kept, so an entry like sid=abc becomes sid,
                        // and an entry without '=' is used whole. Each cookie is rewritten with an
                        // empty value and a past expiry, which removes it.
                        int i = s.indexOf('=');
                        if (i > -1)
                            s = s.substring(0, i);
                        cookieManager.setCookie(url, s + "=;path=/;domain=" + host + ";expires=Sat, 01-Jan-2000 00:00:00 GMT");
                    }
                    // Pending cookie changes are written to storage before finishing. flush()
                    // exists from API 21; older versions use CookieSyncManager.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        cookieManager.flush();
                    else
                        CookieSyncManager.createInstance(SimpleBrowserActivity.this).sync();
                    // No result is set here, so the caller sees the default RESULT_CANCELED. An
                    // exception, such as * finding no cookies, skips this finish and the activity
                    // stays open.
                    finish();
                } catch (Exception e) {
                    // Just ignore the errors
                }
            }
        }
    }
}
