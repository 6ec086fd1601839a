/*
 * Stand-in for OpenInstall's entry point, under its minified name: an attribution service whose
 * server is not here. Wake-up links carry their parameters in the data URI's query; the install
 * parameters are those of the first wake-up link seen since the process started.
 */
package ib;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class c_2 {
    private static kb.a_2 installData;

    /** Initialises the SDK. */
    public static void m(Application application) {
        Log.i("OpenInstall", "init " + application.getPackageName());
    }

    /** Reads a wake-up link from the intent; an intent without a data URI calls nothing. */
    public static void i(Intent intent, jb.d_2 listener) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return;
        }
        kb.a_2 appData = new kb.a_2(data.getQueryParameter("channelCode"), data.getQueryParameter("bindData"));
        if (installData == null) {
            installData = appData;
        }
        listener.b(appData);
    }

    /** Hands over the install parameters. */
    public static void c(jb.a_2 listener) {
        listener.b(installData != null ? installData : new kb.a_2(null, null));
    }

    /** Reports a registration. */
    public static void u() {
        Log.i("OpenInstall", "reportRegister");
    }
}
