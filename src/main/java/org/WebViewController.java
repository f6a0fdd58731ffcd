/*
 * Builds one WebView that fills its parent, with JavaScript and DOM storage on, and passes URL
 * loading and back navigation straight through to it.
 */
package org;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebViewController {
    private final WebView webView;

    public WebViewController(Context context) {
        this.webView = new WebView(context);
        // -1 is MATCH_PARENT for both width and height.
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public WebView getWebView() {
        return this.webView;
    }

    public void loadUrl(String url) {
        this.webView.loadUrl(url);
    }

    public void goBack() {
        // On the first page there is no history, so the call does nothing.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        }
    }
}
