/*
 * Provides static helpers that share one Activity, stored by the first getInstance call; the
 * device-info, status-bar, preference, file and image helpers all read that field, so getInstance
 * must run first. getDeviceInfo merges app, device, locale, advertising-ID and status-bar values
 * with key/value pairs parsed from the package channel into one map. Other helpers save a base64
 * data URL to a file, turn a picked image into one, keep strings in a shared preferences file, and
 * do AES encryption and decryption with a fixed key.
 */
package org;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tencent.vasdolly.helper.ChannelReaderUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Helper {
    private static final String ALGORITHM = "AES";
    private static final String FIXED_KEY = "AAAABBBBCCCCDDDD";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static volatile Helper instance;
    protected static Activity mContext;

    private Helper() {
    }

    /**
     * Only the first call stores its Activity; later calls return the same instance and keep the
     * first Activity, even if a different one is passed.
     */
    public static Helper getInstance(Activity context) {
        if (instance == null) {
            instance = new Helper();
            mContext = context;
        }
        return instance;
    }

    // Parses "key=value&key=value" pairs from the channel string.
    public static Map<String, String> getInfo(String text) {
        Map<String, String> map = new HashMap<>();
        try {
            // The marker is removed before splitting. For example, "a=1&b=2=3&c&d=" gives a→1 and
            // b→2: text after a second '=' is dropped, "c" has no '=', and "d=" splits to one
            // piece. A null text throws inside the try, so an empty map is returned.
            text = text.replace("##@@FK@@##", "");
            String[] pairs = text.split("&");
            for (String pair : pairs) {
                String[] keyValue = pair.split("=");
                if (keyValue.length > 1) {
                    map.put(keyValue[0], keyValue[1]);
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return map;
    }

    public static HashMap<String, String> getDeviceInfo() {
        AdvertisingIdClient.Info adInfo;
        String appName;
        HashMap<String, String> params = new HashMap<>();
        try {
            // If the advertising ID cannot be read, adInfo stays null and gaid becomes the empty
            // string.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (Exception e) {
            Log.e("getDeviceInfo", "Exception:" + e.toString());
            adInfo = null;
        }
        String gaid = adInfo != null ? adInfo.getId() : "";
        ApplicationInfo appInfo = null;
        try {
            // Flag 128 is PackageManager.GET_META_DATA; if the lookup fails, appName falls back to
            // "".
            appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 128);
            appName = "" + appInfo.loadLabel(mContext.getPackageManager());
        } catch (Exception e2) {
            Log.e("getDeviceInfo", "Exception:" + e2.toString());
            appName = "";
        }
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e3) {
            e3.printStackTrace();
        }
        String vName = packageInfo.versionName;
        int statusBarHeight = getStatusBarHeight();
        // The channel string comes from the installed package through ChannelReaderUtil and is
        // split into pairs by getInfo.
        Map<String, String> info = getInfo(ChannelReaderUtil.getChannel(mContext.getApplicationContext()));
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        params.put("aid", Settings.Secure.getString(mContext.getContentResolver(), "android_id"));
        params.put("channel", PackCfg.channel);
        params.put("osVersion", Build.VERSION.RELEASE);
        params.put("device", Build.DEVICE);
        params.put("pkg", appInfo.packageName);
        params.put("versionName", packageInfo.versionName);
        params.put("language", language);
        params.put("sdkVersion", String.valueOf(Build.VERSION.SDK_INT));
        params.put("statusBarHeight", String.valueOf(statusBarHeight));
        params.put("gaid", gaid);
        params.put("appNme", appName);
        // Channel pairs are copied last, so a channel key such as "channel" or "pkg" replaces the
        // fixed value set above.
        for (String key : info.keySet()) {
            params.put(key, info.get(key));
        }
        Log.d("Helper", params.toString());
        return params;
    }

    /**
     * Returns pixels. On API 30+ it reads the top inset of the system bars from the current window
     * metrics; older versions read the platform "status_bar_height" dimen, and the result stays 0
     * if that resource is not found.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowManager windowManager = mContext.getSystemService(WindowManager.class);
            WindowInsets insets = windowManager.getCurrentWindowMetrics().getWindowInsets();
            result = insets.getInsets(WindowInsets.Type.systemBars()).top;
        } else {
            int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = mContext.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * The UTF-8 bytes of the fixed key form the AES key, so their length must be 16, 24 or 32.
     * Base64 flag 0 is DEFAULT, which inserts line breaks into long output.
     */
    public static String encrypt(String data) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(FIXED_KEY.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encryptedBytes = cipher.doFinal(data.getBytes("UTF-8"));
        return Base64.encodeToString(encryptedBytes, 0);
    }

    /**
     * Reverses encrypt. Base64 DEFAULT decoding accepts those line breaks; input made with a
     * different key or padding makes doFinal throw.
     */
    public static String decrypt(String encryptedData) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(FIXED_KEY.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decryptedBytes = cipher.doFinal(Base64.decode(encryptedData, 0));
        return new String(decryptedBytes, "UTF-8");
    }

    public static String getStringForKey(String key, String def) {
        // Mode 0 is MODE_PRIVATE. setStringForKey writes to the same file, and commit there writes
        // synchronously.
        SharedPreferences preferences = mContext.getSharedPreferences("Cocos2dxPrefsFile", 0);
        return preferences.getString(key, def);
    }

    public static void setStringForKey(String key, String value) {
        SharedPreferences preferences = mContext.getSharedPreferences("Cocos2dxPrefsFile", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static File saveBase64ToFile(String base64Data, String fileName) throws IOException {
        // Input that is empty, the literal "null", or under 50 characters yields null and no file.
        // A null argument throws.
        if (base64Data.isEmpty() || "null".equals(base64Data) || base64Data.length() < 50) {
            return null;
        }
        // Expects a data URL, "prefix,payload". Only the text between the first and second comma
        // is decoded; input with no comma decodes "" and writes an empty file.
        byte[] imageBytes = Base64.decode(base64Data.contains(",") ? base64Data.split(",")[1] : "", 0);
        // The file is placed in the app's external files directory, and an existing file of the
        // same name is overwritten.
        File file = new File(mContext.getExternalFilesDir(null), fileName);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(imageBytes);
        fos.close();
        return file;
    }

    public static String convertImageToBase64(Uri imageUri) {
        try (InputStream imageStream = mContext.getContentResolver().openInputStream(imageUri)) {
            Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The image is re-encoded as JPEG at quality 60. Flag 2 is NO_WRAP, so the base64
            // stays on one line and can sit inside a JavaScript string.
            selectedImage.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
            String base64Image = Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2);
            selectedImage.recycle();
            return "data:image/jpeg;base64," + base64Image;
        } catch (Exception e) {
            Log.e("Helper:", "Error converting image to base64: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
