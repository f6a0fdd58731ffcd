/*
 * Static launch settings read by MainActivity and Helper: game URL, channel, app URL scheme and
 * background drawable.
 */
package org;

import com.velvania.k2.R;

public class PackCfg {
    public static String appToken = "YOUR_APP_TOKEN";
    public static int bgId = R.drawable.pic_bg;
    public static String channel = "MT10400000";
    public static String h5GameUrl = "https://game.example";
    public static String scheme = "fknogago";
}
