package utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import ZendaTix.PieChartSettings;

//Vibration and key click feedback, with the length and volume set in the drawer
public class Haptics {
    public static Vibrator vibrator;
    private static AudioManager audioManager;
    private static int startedCount;    //The next activity starts before the last one stops

    //Gets the system services when an activity starts
    public static void start(Context context) {
        startedCount++;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    //Drops them once no activity is started anymore
    public static void stop() {
        if (--startedCount > 0)
            return;
        vibrator = null;
        audioManager = null;
    }

    //Short vibration and click, a length or volume of 0 turns it off
    public static void tap() {
        if (vibrator != null && PieChartSettings.vibLength > 0)
            vibrator.vibrate(PieChartSettings.vibLength);

        if (audioManager != null && PieChartSettings.volume > 0)
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, PieChartSettings.volume / 20f);
    }
}
