/*
 * Runs the H5 game in a full-screen WebView and registers itself with the page's script as "fkjs".
 * onCreate sets up the window, binds Helper, and adds the WebView and then the background image to
 * one FrameLayout. Because the image is added last, it covers the WebView until a page finishes
 * loading. Launch intents are turned into JSON on each resume, and the page pulls that JSON once
 * through getSchemeData. Image picks and WebView file choosers return through onActivityResult,
 * keyed by the two request codes.
 */
package org;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.SafeBrowsingResponse;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Static and shared by all instances. readSchemeData writes it on each resume, and
     * getSchemeData clears it after handing it to the page.
     */
    public static String schemeData = "";
    ImageView backgroundImageView;
    FrameLayout frameLayout;
    /**
     * Holds the WebView file-chooser callback that is waiting for an answer; at most one is
     * pending, and it is reset to null once answered.
     */
    ValueCallback mUploadMessage;
    private WebViewController webViewController;
    String TAG = "Cocos";
    int PICK_IMAGE_REQUEST_CODE = 100001;
    int FILE_CHOOSER_RESULT_CODE = 100002;
    /**
     * Name of the page function that receives the picked image as a data URL.
     */
    String pickCallName = "";
    boolean isOpen = false;
    // The permission result is not used.
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> isGranted.booleanValue());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFullScreen();
        hideSystemUI();
        askNotificationPermission();
        // Must run before setBackGroundImage and any bridge call, since those use Helper's stored
        // Activity.
        Helper.getInstance(this);
        this.frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        this.frameLayout.setLayoutParams(layoutParams);
        setContentView(this.frameLayout);
        initializeWebViewController();
        setBackGroundImage();
        if (this.isOpen) {
            return;
        }
        this.isOpen = true;
        long s = System.currentTimeMillis();
        WebViewController webViewController = this.webViewController;
        // Appends fkp=true and the current time in milliseconds as d, for example
        // "?fkp=true&d=<millis>", so each launch requests a distinct URL. The "?" assumes
        // h5GameUrl has no query string of its own.
        String aurl = PackCfg.h5GameUrl + "?fkp=true&d=" + s;
        webViewController.loadUrl(aurl);
    }

    /**
     * An image saved earlier by saveBgImgToAndroid replaces the bgId drawable when it decodes. If
     * the drawable is not a bitmap, the method returns and the ImageView stays empty.
     */
    private void setBackGroundImage() {
        this.backgroundImageView = new ImageView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        this.backgroundImageView.setAdjustViewBounds(true);
        this.frameLayout.addView(this.backgroundImageView);
        String filePath = Helper.getStringForKey("LAUNCHER_PATH", "");
        Drawable backgroundDrawable = ContextCompat.getDrawable(this, PackCfg.bgId);
        if (filePath != null && !filePath.isEmpty() && filePath != "") {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
            }
        }
        if (!(backgroundDrawable instanceof BitmapDrawable)) {
            return;
        }
        Bitmap originalBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
        int bgW = originalBitmap.getWidth();
        int bgH = originalBitmap.getHeight();
        int screenW;
        int screenH;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            screenW = bounds.width();
            screenH = bounds.height();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenW = displayMetrics.widthPixels;
            screenH = displayMetrics.heightPixels;
        }
        // If the screen is at least as wide, relative to its height, as the image, the image fills
        // the width and is pinned to the top. Example: screen 1080x1920 (0.5625) and image
        // 1000x2000 (0.5) give height 1080/1000*2000 = 2160, so the bottom runs past the screen. A
        // screen of 1080x2400 (0.45) with a 720x1280 image (0.5625) takes the CENTER_CROP branch
        // instead.
        if ((double) screenW / screenH >= (double) bgW / bgH) {
            layoutParams.width = screenW;
            layoutParams.height = (int) ((float) screenW / bgW * bgH);
            this.backgroundImageView.setLayoutParams(layoutParams);
            this.backgroundImageView.setScaleType(ImageView.ScaleType.FIT_START);
            Log.d(this.TAG, "ImageView.ScaleType.FIT_START");
        } else {
            Log.d(this.TAG, "ImageView.ScaleType.CENTER_CROP");
            this.backgroundImageView.setLayoutParams(layoutParams);
            this.backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        this.backgroundImageView.setImageBitmap(originalBitmap);
        Log.d(this.TAG, "bgSize: " + bgW + "x" + bgH);
        Log.d(this.TAG, "screenSize: " + screenW + "x" + screenH);
    }

    // Only the game's own pages load in the WebView, as they alone may call fkjs; other pages open outside the app.
    private static boolean isGamePage(Uri url) {
        // Compares only scheme and authority, so any path on the game host matches. Objects.equals
        // covers the null authority of file URLs.
        Uri game = Uri.parse(PackCfg.h5GameUrl);
        return game.getScheme().equals(url.getScheme()) && Objects.equals(game.getAuthority(), url.getAuthority());
    }

    private void initializeWebViewController() {
        this.webViewController = new WebViewController(this);
        WebView webView = this.webViewController.getWebView();
        // Every @JavascriptInterface method of this activity becomes callable from page script as
        // fkjs.
        webView.addJavascriptInterface(this, "fkjs");
        this.frameLayout.addView(webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An older pending callback is answered with null before it is replaced, so the
                // page waiting on it is released.
                if (MainActivity.this.mUploadMessage != null) {
                    MainActivity.this.mUploadMessage.onReceiveValue(null);
                    MainActivity.this.mUploadMessage = null;
                }
                MainActivity.this.mUploadMessage = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                // Returning true tells the WebView the app will answer the callback, which it does
                // in onActivityResult.
                MainActivity.this.startActivityForResult(intent, MainActivity.this.FILE_CHOOSER_RESULT_CODE);
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
                if (Build.VERSION.SDK_INT >= 27) {
                    // backToSafety(true) navigates away from the flagged page and reports the hit.
                    callback.backToSafety(true);
                } else {
                    super.onSafeBrowsingHit(view, request, threatType, callback);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The checks run in order. Any URL containing "exclusive" opens outside, even on
                // the game host. http, https or file URLs on the game host load here. The app's
                // own scheme returns false so the WebView handles it. Anything else goes to a VIEW
                // intent, and if no app takes it, the failure is logged and the load is still
                // consumed.
                String url = request.getUrl().toString();
                if (url.contains("exclusive")) {
                    MainActivity.this.openBrowser(url);
                    return true;
                } else if ((url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file")) && MainActivity.isGamePage(request.getUrl())) {
                    view.loadUrl(url);
                    return true;
                } else if (url.startsWith(PackCfg.scheme)) {
                    return false;
                } else {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    try {
                        MainActivity.this.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Log.d("WebView", "This app is not install.");
                        return true;
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page finish. The zero delay posts the hide to the next turn of
                // the main loop; INVISIBLE keeps the view's layout space.
                new Handler().postDelayed(() -> MainActivity.this.backgroundImageView.setVisibility(View.INVISIBLE), 0L);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        readSchemeData("onResume:");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets the onResume that follows read it, instead of the
        // placeholder set by readSchemeData.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] results;
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK. The base64 string is placed inside quotes in a call to pickCallName; a
        // failed conversion passes the text null.
        if (requestCode == this.PICK_IMAGE_REQUEST_CODE && resultCode == -1 && data != null) {
            Uri imageUri = data.getData();
            String base64Image = Helper.convertImageToBase64(imageUri);
            this.webViewController.getWebView().evaluateJavascript("javascript:" + this.pickCallName + "('" + base64Image + "')", null);
        }
        if (requestCode == this.FILE_CHOOSER_RESULT_CODE && this.mUploadMessage != null) {
            // A single pick arrives as the data string and a multiple pick as ClipData. A null
            // result tells the WebView nothing was chosen, and the callback is cleared either way.
            if (data == null || resultCode != -1) {
                results = null;
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else {
                    results = null;
                }
            }
            this.mUploadMessage.onReceiveValue(results);
            this.mUploadMessage = null;
        }
    }

    /**
     * Packs data, action, scheme and extras (extras as a nested JSON string) into schemeData. It
     * then swaps in an intent to this activity that carries none of these fields, so a later
     * resume with no new intent sets schemeData to "{}" and replaces any value the page has not
     * yet read.
     */
    private void readSchemeData(String tag) {
        Intent appLinkIntent = getIntent();
        Uri appLinkData = appLinkIntent.getData();
        String appLinkAction = appLinkIntent.getAction();
        String scheme = appLinkIntent.getScheme();
        Bundle extras = appLinkIntent.getExtras();
        JSONObject obj = new JSONObject();
        try {
            if (appLinkData != null) {
                obj.put("data", appLinkIntent.getDataString());
            }
            if (appLinkAction != null) {
                obj.put("action", appLinkAction);
            }
            if (scheme != null) {
                obj.put("scheme", scheme);
            }
            if (extras != null) {
                JSONObject extrasJson = new JSONObject();
                for (String key : extras.keySet()) {
                    extrasJson.put(key, extras.get(key));
                }
                obj.put("extras", extrasJson.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        schemeData = obj.toString();
        Log.d(this.TAG, tag + schemeData);
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setIntent(i);
    }

    @Override
    public void onBackPressed() {
        if (this.webViewController.getWebView() != null) {
            this.webViewController.goBack();
        }
    }

    @JavascriptInterface
    public String getSchemeData() {
        Log.d(this.TAG, "getSchemeData:" + schemeData);
        String r = new String(schemeData);
        schemeData = "";
        return r;
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        JSONObject jSONObject = new JSONObject();
        HashMap<String, String> info = Helper.getDeviceInfo();
        try {
            Iterator<Map.Entry<String, String>> it = info.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                jSONObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject.toString();
    }

    @JavascriptInterface
    public void openBrowser(String aurl) {
        Intent i = new Intent("android.intent.action.VIEW", Uri.parse(aurl));
        startActivity(i);
    }

    @JavascriptInterface
    public void enableScreenshot() {
        // Window flags are changed on the UI thread through runOnUiThread, because bridge calls
        // arrive on another thread.
        runOnUiThread(() -> getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE));
        Log.d(this.TAG, "enableScreenshot");
    }

    @JavascriptInterface
    public void disenableScreenshot() {
        runOnUiThread(() -> getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE));
        Log.d(this.TAG, "disenableScreenshot");
    }

    @JavascriptInterface
    public void pickImage(String aCall) {
        Log.d(this.TAG, "pickImage");
        this.pickCallName = aCall;
        runOnUiThread(() -> {
            Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(intent, this.PICK_IMAGE_REQUEST_CODE);
        });
    }

    @JavascriptInterface
    public void saveBgImgToAndroid(String base64Image) {
        Log.d(this.TAG, "saveBgImgToAndroid");
        try {
            File file = Helper.saveBase64ToFile(base64Image, "lancher.jpg");
            if (file != null) {
                Helper.setStringForKey("LAUNCHER_PATH", file.getAbsolutePath());
            } else {
                Helper.setStringForKey("LAUNCHER_PATH", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the screen on, lets content reach into short-edge display cutouts on API 28+, draws
     * behind the system bars, and makes the status bar transparent.
     */
    private void setupFullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        w.setStatusBarColor(0);
    }

    /**
     * On API 30+ only the navigation bar is hidden, and a swipe shows it briefly; older versions
     * use the immersive-sticky visibility flags.
     */
    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsControllerCompat controller = ViewCompat.getWindowInsetsController(decorView);
            if (controller != null) {
                controller.hide(WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                return;
            }
            return;
        }
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied whenever focus returns, because hidden bars can come back, for example
            // after a dialog or picker.
            hideSystemUI();
        }
    }

    private void askNotificationPermission() {
        // Asks only on API 33+, only when the permission is not granted (0 is PERMISSION_GRANTED),
        // and only when no rationale is due.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0 && !shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
            this.requestPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }
    }
}
