/*
 * Runs MainActivity through a full Robolectric lifecycle and prints what it set up instead of
 * asserting anything. It reports the URL the WebView last loaded, whether the activity is
 * registered as the page's fkjs interface, and the background image's size and visibility.
 */
package org;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// Starts the app as Android's launcher would, with Robolectric as its host: mvn test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velvania.k2");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The WebView is read as the frame layout's first child. Its shadow records loaded URLs
        // and registered interfaces without a real browser engine.
        ShadowWebView webView = shadowOf((WebView) activity.frameLayout.getChildAt(0));
        Bitmap background = ((BitmapDrawable) activity.backgroundImageView.getDrawable()).getBitmap();
        System.out.println("game page loaded: " + webView.getLastLoadedUrl());
        System.out.println("JavaScript bridge: " + (webView.getJavascriptInterface("fkjs") == activity ? "fkjs" : "none"));
        System.out.println("background: " + background.getWidth() + "x" + background.getHeight() + ", "
                + (activity.backgroundImageView.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }
}
