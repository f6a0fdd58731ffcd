// Stands in for VasDolly's channel reader, which no registry here serves: the channel
// is written into the APK at packaging as its zip comment, and getChannel reads it back.
package com.tencent.vasdolly.helper;

import android.content.Context;

import java.util.zip.ZipFile;

public final class ChannelReaderUtil {
    private ChannelReaderUtil() {
    }

    // The installed APK's channel, or null when it has none or can't be read.
    public static String getChannel(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            return apk.getComment();
        } catch (Exception e) {
            return null;
        }
    }
}
