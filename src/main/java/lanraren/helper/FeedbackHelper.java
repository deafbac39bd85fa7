package lanraren.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import lanraren.accessmanager.R;

/**
 * Plays the success or error sound and vibration, each controlled by its own preference, both on
 * by default.
 */
public class FeedbackHelper {

    private static final String PREFS_NAME = "lanraren.accessmanager";
    private static final String KEY_SOUND_ENABLED = "sound_enabled";
    private static final String KEY_VIBRATION_ENABLED = "vibration_enabled";

    // Vibration patterns (milliseconds)
    // Success: [wait, vibrate] - Single short vibration
    private static final long VIBRATION_DURATION_SUCCESS = 100;
    // Error: [wait, vibrate, wait, vibrate] - Double vibration to feel "more"
    private static final long VIBRATION_DURATION_ERROR = 200;

    private final Context context;
    private final SharedPreferences prefs;
    private MediaPlayer mediaPlayer;

    public FeedbackHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Plays feedback (sound + vibration) based on validation result
     *
     * @param isValid true for success feedback, false for error feedback
     */
    public void playFeedback(boolean isValid) {
        playFeedback(isValid, false);
    }

    /**
     * Plays feedback (sound + vibration) based on validation result
     *
     * @param isValid   true for success feedback, false for error feedback
     * @param isPreview true if playing from settings preview (ignores user settings)
     */
    public void playFeedback(boolean isValid, boolean isPreview) {
        // Check sound preference or preview mode
        if (isPreview || prefs.getBoolean(KEY_SOUND_ENABLED, true)) {
            playSound(isValid ? R.raw.success_sound : R.raw.error_sound);
        }

        // Check vibration preference or preview mode
        if (isPreview || prefs.getBoolean(KEY_VIBRATION_ENABLED, true)) {
            vibrate(isValid);
        }
    }

    private void playSound(int soundResourceId) {
        // Release previous player if exists
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = MediaPlayer.create(context, soundResourceId);
        // create returns null when the resource cannot be prepared; the sound is then skipped.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    // Clears the field so release() and the next playSound don't release this
                    // player a second time.
                    mediaPlayer = null;
                }
            });
            mediaPlayer.start();
        }
    }

    private void vibrate(boolean isValid) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Using VibrationEffect for API 26+
                VibrationEffect effect;
                if (isValid) {
                    // Success: Single short vibration
                    // Pattern: [0, 100] means wait 0ms, vibrate 100ms
                    effect = VibrationEffect.createWaveform(
                            new long[]{0, VIBRATION_DURATION_SUCCESS, 0, 0},
                            new int[]{0, 255, 0, 0},
                            -1  // No repeat
                    );
                } else {
                    // Error: Double vibration (more intense feeling)
                    // Pattern: [0, 200, 100, 200] means vibrate 200ms, wait 100ms, vibrate 200ms
                    effect = VibrationEffect.createWaveform(
                            new long[]{0, VIBRATION_DURATION_ERROR, 100, VIBRATION_DURATION_ERROR},
                            new int[]{0, 255, 0, 255},
                            -1  // No repeat
                    );
                }
                vibrator.vibrate(effect);
            } else {
                // Legacy vibration for API < 26
                if (isValid) {
                    vibrator.vibrate(new long[]{0, VIBRATION_DURATION_SUCCESS, 0, 0}, -1);
                } else {
                    vibrator.vibrate(new long[]{0, VIBRATION_DURATION_ERROR, 100, VIBRATION_DURATION_ERROR}, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases MediaPlayer resources. Should be called when the helper is no longer needed.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
