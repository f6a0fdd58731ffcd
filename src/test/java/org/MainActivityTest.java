/*
 * Drives MainActivity under Robolectric and inspects its WebView through shadows to check startup
 * loading, the background overlay, URL routing, file and image picking, deep links, device info,
 * window flags, back handling and permission requests. Each test builds its activity with start()
 * or an ActivityController. Values stored through Helper in one start are read by later starts in
 * the same test. Page events are simulated by calling the captured WebViewClient, WebChromeClient
 * or activity methods directly, since no real page runs.
 */
package org;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // A 3x5 PNG.
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAMAAAAFCAIAAAAPE8H1AAAAEElEQVR42mM4IScHQQxEsgCHEw89qmLPywAAAABJRU5ErkJggg==";

    /**
     * setup() runs the lifecycle through create, start, resume and visible, so the WebView and its
     * clients exist before a test touches them.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The WebView is expected to be the first child of the activity's frame layout.
     */
    private static WebView webView(MainActivity activity) {
        return (WebView) activity.frameLayout.getChildAt(0);
    }

    /**
     * Assumes the background holds a BitmapDrawable. Its width tells the default image (90) apart
     * from a saved one (3).
     */
    private static Bitmap background(MainActivity activity) {
        return ((BitmapDrawable) activity.backgroundImageView.getDrawable()).getBitmap();
    }

    @Test
    public void startLoadsTheGameFullScreenUnderTheBackgroundUntilThePageFinishes() {
        // Times taken before and after startup bracket the d query value. For example, a start at
        // 1000 ms must yield a d between 1000 and the time of the check.
        long before = System.currentTimeMillis();
        MainActivity activity = start();
        WebView webView = webView(activity);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The load URL is the game URL plus fkp=true and then d. Because d comes last, everything
        // after the prefix parses as a long.
        String prefix = PackCfg.h5GameUrl + "?fkp=true&d=";
        assertTrue(url, url.startsWith(prefix));
        long d = Long.parseLong(url.substring(prefix.length()));
        assertTrue(before <= d && d <= System.currentTimeMillis());
        assertSame(activity, shadowOf(webView).getJavascriptInterface("fkjs"));
        assertTrue(webView.getSettings().getJavaScriptEnabled() && webView.getSettings().getDomStorageEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        assertEquals(View.VISIBLE, activity.backgroundImageView.getVisibility());
        assertEquals(90, background(activity).getWidth());
        // Calling onPageFinished by hand stands in for the page finishing. Idling the main looper
        // then runs whatever the activity posted, after which the background must be INVISIBLE
        // rather than GONE.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.backgroundImageView.getVisibility());
    }

    @Test
    public void savedBackgroundShowsOnTheNextStartUntilCleared() {
        // Saving a data-URL image stores a file path under LAUNCHER_PATH, and the next start shows
        // that 3-pixel-wide image instead of the default.
        start().saveBgImgToAndroid(PNG);
        assertTrue(Helper.getStringForKey("LAUNCHER_PATH", "").endsWith("lancher.jpg"));
        assertEquals(3, background(start()).getWidth());
        // The literal string null clears the key to empty, so the next start falls back to the
        // 90-pixel-wide default.
        start().saveBgImgToAndroid("null");
        assertEquals("", Helper.getStringForKey("LAUNCHER_PATH", "x"));
        assertEquals(90, background(start()).getWidth());
    }

    /**
     * A main-frame GET with no headers, so shouldOverrideUrlLoading decides on the URL alone.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void pageNavigationSendsEachKindOfUrlWhereItBelongs() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Expected routing: the shop link and unknown hosts open as an external activity, and
        // game-host links reload inside the WebView. The fknogago scheme is left to the WebView by
        // returning false, and other schemes go out as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://shop.example/exclusive")));
        assertEquals("https://shop.example/exclusive", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://game.example/next")));
        assertEquals("https://game.example/next", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/")));
        assertEquals("https://elsewhere.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        // The external link must not have changed what the WebView loaded.
        assertEquals("https://game.example/next", shadowOf(webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, request("fknogago://open")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=x")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=x", view.getDataString());

        // With activity checking on, starting an intent that no app resolves would throw. Still
        // getting true shows the client absorbs that failure.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("nowhere://x")));
    }

    @Test
    public void fileChooserHandsThePickedFilesToThePage() {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // createIntent gives an ACTION_GET_CONTENT intent, which the activity is expected to start
        // for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        List<Uri[]> given = new ArrayList<>();
        Uri a = Uri.parse("content://files/a");
        Uri b = Uri.parse("content://files/b");
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("", a));
        several.getClipData().addItem(new ClipData.Item(b));
        // The three picks cover a single data Uri, a two-Uri ClipData multi-select, and a
        // cancelled result with no intent, which must reach the callback as null.
        Intent[] picks = {new Intent().setData(a), several, null};
        for (Intent pick : picks) {
            // Each round opens a fresh chooser, and given records the callback values in order.
            assertTrue(chrome.onShowFileChooser(webView, given::add, params));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
            shadowOf(activity).receiveResult(chooser, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, pick);
        }
        assertArrayEquals(new Uri[]{a}, given.get(0));
        assertArrayEquals(new Uri[]{a, b}, given.get(1));
        assertNull(given.get(2));
        // A result that reaches a recreated activity, whose page never opened a chooser.
        activity.onActivityResult(activity.FILE_CHOOSER_RESULT_CODE, Activity.RESULT_OK, new Intent().setData(a));
        // The stray result must reach no callback, since every earlier one was already answered.
        assertEquals(3, given.size());
    }

    @Test
    public void deepLinkReachesThePageOnceAtStartAndWhileRunning() throws Exception {
        // A deep link with an extra, so getSchemeData's JSON carries data, action, scheme and the
        // extras as a nested JSON string.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fknogago://open?room=7")).putExtra("from", "mail");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        JSONObject data = new JSONObject(controller.get().getSchemeData());
        assertEquals("fknogago://open?room=7", data.getString("data"));
        assertEquals(Intent.ACTION_VIEW, data.getString("action"));
        assertEquals("fknogago", data.getString("scheme"));
        assertEquals("mail", new JSONObject(data.getString("extras")).getString("from"));
        // A second read returns empty, so the page sees each link only once.
        assertEquals("", controller.get().getSchemeData());

        // A link arriving while the activity runs becomes readable after resume.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fknogago://again"))).resume();
        assertEquals("fknogago://again", new JSONObject(controller.get().getSchemeData()).getString("data"));
    }

    @Test
    public void deviceInfoDescribesTheAppAndTheChannelOfItsApk() throws Exception {
        MainActivity activity = start();
        JSONObject info = new JSONObject(activity.getDeviceInfo());
        assertEquals("com.velvania.k2", info.getString("pkg"));
        assertEquals("H5 Game", info.getString("appNme"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(PackCfg.channel, info.getString("channel"));
        // sdkVersion follows the emulated SDK level. gaid is expected to be empty here.
        assertEquals("35", info.getString("sdkVersion"));
        assertEquals("", info.getString("gaid"));
        assertTrue(info.has("osVersion") && info.has("language") && info.has("statusBarHeight"));
        // Before a channel APK is set, no key a appears.
        assertFalse(info.has("a"));

        // Builds a minimal zip whose comment holds the ##@@FK@@## marker followed by a=1&b=2.
        // Pointing sourceDir at it lets ChannelReaderUtil read the comment, and getDeviceInfo is
        // expected to add each key=value pair to the info.
        File apk = File.createTempFile("channel", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.setComment("##@@FK@@##a=1&b=2");
        }
        // The same activity picks up the new sourceDir, so getDeviceInfo reads the channel on each
        // call.
        Helper.mContext.getApplicationContext().getApplicationInfo().sourceDir = apk.getPath();
        info = new JSONObject(activity.getDeviceInfo());
        assertEquals("1", info.getString("a"));
        assertEquals("2", info.getString("b"));
    }

    @Test
    public void openBrowserViewsTheUrl() {
        MainActivity activity = start();
        activity.openBrowser("https://news.example/");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/", view.getDataString());
    }

    @Test
    public void screenshotCallsSetAndClearTheSecureFlag() {
        MainActivity activity = start();
        activity.enableScreenshot();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        activity.disenableScreenshot();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void pickedImageComesBackToThePageCallback() throws Exception {
        MainActivity activity = start();
        // The argument names the page function to call back. The picked image, here a PNG, must
        // come back as a JPEG data URL passed to that function via evaluated JavaScript.
        activity.pickImage("onPicked");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        File image = File.createTempFile("picked", ".png");
        // Writes the test PNG's bytes to a file so the result Uri points at real image data.
        Files.write(image.toPath(), Base64.decode(PNG.split(",")[1], 0));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        assertTrue(script, script.matches("javascript:onPicked\\('data:image/jpeg;base64,[A-Za-z0-9+/=]+'\\)"));
    }

    @Test
    public void backGoesBackInThePageAndNeverClosesTheGame() {
        MainActivity activity = start();
        ShadowWebView webView = shadowOf(webView(activity));
        // With no history, back neither navigates nor finishes the activity. With two entries it
        // steps back exactly once.
        activity.onBackPressed();
        assertEquals(0, webView.getGoBackInvocations());
        webView.pushEntryToHistory(PackCfg.h5GameUrl);
        webView.pushEntryToHistory(PackCfg.h5GameUrl + "/level2");
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startAsksForTheNotificationPermissionUntilGranted() {
        String permission = "android.permission.POST_NOTIFICATIONS";
        // The first start requests the notification permission. Once it is granted, a later start
        // requests nothing.
        assertArrayEquals(new String[]{permission}, shadowOf(start()).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }
}
