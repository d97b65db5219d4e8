package com.miletra.Inc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyUtils {

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device id: the one stored in APPInfo/DeviceId, or a new random one, stored there so that
     * HttpUitls sends it with every request.
     */
    public static String getMeUUID(Context context) {
        SharedPreferences settings = context.getSharedPreferences("APPInfo", Context.MODE_MULTI_PROCESS);
        String id = settings.getString("DeviceId", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            settings.edit().putString("DeviceId", id).commit();
        }
        return id;
    }

    /** The installed versionCode, or 0 when it can't be read. */
    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** True when the focused view is an EditText and the touch falls outside it. */
    public static boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v instanceof EditText) {
            Rect rect = new Rect();
            v.getGlobalVisibleRect(rect);
            return !rect.contains((int) event.getRawX(), (int) event.getRawY());
        }
        return false;
    }

    /**
     * Takes the push messages that have wholly arrived off the front of pending, in order: each JSON
     * object, and each line of other text. A JSON object that has not all arrived stays in pending
     * for the next read, so a message split across reads, or several in one read, are each taken.
     */
    public static List<String> takeMessages(ByteArrayOutputStream pending) {
        byte[] b = pending.toByteArray();
        List<String> messages = new ArrayList<>();
        int start = 0, depth = 0;
        boolean quoted = false;
        for (int i = 0; i < b.length; i++) {
            if (quoted) {
                if (b[i] == '\\') {
                    i++;
                } else if (b[i] == '"') {
                    quoted = false;
                }
            } else if (b[i] == '"' && depth > 0) {
                quoted = true;
            } else if (b[i] == '{' && depth++ == 0) {
                addLines(messages, new String(b, start, i - start));
                start = i;
            } else if (b[i] == '}' && depth > 0 && --depth == 0) {
                messages.add(new String(b, start, i + 1 - start));
                start = i + 1;
            }
        }
        if (depth == 0) {
            addLines(messages, new String(b, start, b.length - start));
            start = b.length;
        }
        pending.reset();
        pending.write(b, start, b.length - start);
        return messages;
    }

    private static void addLines(List<String> messages, String text) {
        for (String line : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                messages.add(line.trim());
            }
        }
    }
}
