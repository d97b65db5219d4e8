package com.miletra.Inc;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts on the application context, which App hands in as the app starts.
 */
public class ToastUtils {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
