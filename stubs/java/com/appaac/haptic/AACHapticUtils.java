/*
 * Stand-in for the RichTap haptics SDK (com.appaac.haptic, a vendor library not served by any registry).
 * playPattern reads the pattern file's JSON events ("Pattern" list of "Event"s with Type transient or
 * continuous, RelativeTime and Duration in ms, Parameters.Intensity 0-100) and plays them through the
 * platform Vibrator as one waveform, repeated loop times. A missing or unreadable file plays nothing.
 */
package com.appaac.haptic;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AACHapticUtils {
    private static final int TRANSIENT_MS = 20;
    private static AACHapticUtils sInstance;
    private Vibrator mVibrator;

    public static synchronized AACHapticUtils getInstance() {
        if (sInstance == null) {
            sInstance = new AACHapticUtils();
        }
        return sInstance;
    }

    public void init(Context context) {
        mVibrator = context.getSystemService(Vibrator.class);
    }

    public void playPattern(File file, int loop) {
        if (mVibrator == null || file == null || !file.isFile()) {
            return;
        }
        List<Long> timings = new ArrayList<>();
        List<Integer> amplitudes = new ArrayList<>();
        try {
            JSONArray pattern = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("Pattern");
            long end = 0;
            for (int l = 0; l < Math.max(1, loop); l++) {
                long base = end;
                for (int i = 0; i < pattern.length(); i++) {
                    JSONObject event = pattern.getJSONObject(i).getJSONObject("Event");
                    long start = base + event.optLong("RelativeTime");
                    long duration = "transient".equals(event.optString("Type"))
                            ? TRANSIENT_MS : event.optLong("Duration", TRANSIENT_MS);
                    int intensity = event.optJSONObject("Parameters") != null
                            ? event.getJSONObject("Parameters").optInt("Intensity", 100) : 100;
                    if (start > end) {
                        timings.add(start - end);
                        amplitudes.add(0);
                    }
                    timings.add(duration);
                    amplitudes.add(Math.max(1, Math.min(255, intensity * 255 / 100)));
                    end = Math.max(end, start + duration);
                }
            }
        } catch (IOException | JSONException e) {
            return;
        }
        if (timings.isEmpty()) {
            return;
        }
        long[] t = new long[timings.size()];
        int[] a = new int[amplitudes.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = timings.get(i);
            a[i] = amplitudes.get(i);
        }
        mVibrator.vibrate(VibrationEffect.createWaveform(t, a, -1));
    }

    public void quit() {
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        mVibrator = null;
    }
}
