package com.miletra.Inc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

/**
 * Alert sound and vibration, as BackService's own, but safe on the UI thread: the vibration runs
 * as one pattern instead of sleeping between pulses.
 */
public class AppUtils {

    /** Plays a sound from the assets folder. */
    public static void MyPlay(Context context, String sName) {
        try {
            AssetFileDescriptor afd = context.getAssets().openFd(sName);
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
            if (!player.isPlaying()) {
                player.stop();
                player.release();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** times rounds of times pulses of 100 ms, 300 ms apart, with 500 ms more between rounds. */
    public static void MyVibrator(Context context, int times) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = new long[times * times * 2 + 1];
        int k = 1;
        for (int i = 0; i < times; i++) {
            for (int ii = 0; ii < times; ii++) {
                pattern[k++] = 100;
                pattern[k++] = ii == times - 1 ? 800 : 300;
            }
        }
        v.vibrate(pattern, -1);
    }
}
