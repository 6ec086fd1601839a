/*
 * Reads the distribution channel that packaging writes into the APK as an empty entry named
 * META-INF/channel_<name>.
 */
package login;

import android.content.Context;
import android.util.Log;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ChannelHelper {
    private static final String CHANNEL_PREFIX = "META-INF/channel_";

    private ChannelHelper() {
    }

    /**
     * The name after META-INF/channel_ of the first such entry in the installed APK, or null when
     * there is none or the APK can't be read.
     */
    public static String readChannel(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (name.startsWith(CHANNEL_PREFIX)) {
                    return name.substring(CHANNEL_PREFIX.length());
                }
            }
        } catch (Exception e) {
            Log.e("ChannelHelper", "读取渠道失败: " + e);
        }
        return null;
    }
}
