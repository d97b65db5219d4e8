package com.miletra.Inc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.miletra.app.R;

/**
 * A message dialog, shown as soon as it is created. Its OK button calls onYes(); with cancel true
 * it also has a cancel button (confirmations), without it only OK (notices).
 */
public class mAlert {

    public mAlert(Context context, String message, boolean cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.alert_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onYes();
                    }
                });
        if (cancel) {
            builder.setNegativeButton(R.string.alert_QX, null);
        }
        builder.show();
    }

    public void onYes() {
    }
}
