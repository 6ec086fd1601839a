// Stand-in for AppConvert's SDK instance, under its minified name: an ad-conversion service not served here.
package na;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class a_2 {
    public static final a_2 e = new a_2();

    /** Initialises the SDK with the configuration. */
    public void g(Context context, pa.a_2 config, Activity activity) {
        Log.i("AppConvert", "init flags " + config.i + " " + config.m + " " + config.p + " " + config.n);
    }
}
