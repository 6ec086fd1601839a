/*
 * Stand-in for AppConvert's event reports, under their minified name: an ad-conversion service
 * whose server is not here. Each report is logged under the tag AppConvert with its values.
 */
package ra;

import android.util.Log;

public class a_2 {
    public static void c(String registerMethod, boolean isSuccess) {
        Log.i("AppConvert", "register " + registerMethod + " " + isSuccess);
    }

    public static void b(String productType, String productName, String productId, int quantity,
                         String paymentChannel, String currency, boolean isSuccess, int amount) {
        Log.i("AppConvert", "purchase " + productType + " " + productName + " " + productId + " " + quantity
                + " " + paymentChannel + " " + currency + " " + isSuccess + " " + amount);
    }
}
