/*
 * Feeds synthetic MotionEvents to GestureRecognizer and logs each listener callback as a short
 * string in order, so each test asserts on the gesture sequence. All events in a test share one
 * down time and carry offsets from it. Long press relies on idling Robolectric's main looper past
 * the platform long-press timeout.
 */
package com.taltato.camera.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Touch events become the camera's gestures: tap, long press, fling, and scale that silences scrolls. */
@RunWith(RobolectricTestRunner.class)
public class GestureRecognizerTest {

    /**
     * Listener callbacks in arrival order. Taps carry truncated coordinates, and scale and fling
     * entries name their direction.
     */
    private final List<String> mEvents = new ArrayList<>();
    private GestureRecognizer mRecognizer;
    /**
     * Every event in a test shares this down time; touch and touch2 add an offset to it for the
     * event time.
     */
    private long mDownTime;

    @Before
    public void setUp() {
        mRecognizer = new GestureRecognizer(RuntimeEnvironment.getApplication(), new GestureRecognizer.Listener() {
            @Override public void onDown(float x, float y) { mEvents.add("down"); }
            @Override public void onUp() { mEvents.add("up"); }
            @Override public boolean onSingleTapUp(float x, float y) { mEvents.add("tap " + (int) x + "," + (int) y); return true; }
            @Override public boolean onScroll(float dx, float dy, float totalX, float totalY) { mEvents.add("scroll"); return true; }
            @Override public boolean onScaleBegin(ScaleGestureDetector d) { mEvents.add("scaleBegin"); return true; }
            // A factor above 1 means the fingers moved apart, logged as zoomIn.
            @Override public boolean onScale(ScaleGestureDetector d) { mEvents.add(d.getScaleFactor() > 1f ? "zoomIn" : "zoomOut"); return true; }
            @Override public void onScaleEnd(ScaleGestureDetector d) { mEvents.add("scaleEnd"); }
            // A negative y velocity means the finger moved up the screen.
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) { mEvents.add(vy < 0 ? "flingUp" : "flingDown"); return true; }
            @Override public void onLongPress(float x, float y) { mEvents.add("longPress"); }
        });
        mDownTime = SystemClock.uptimeMillis();
    }

    private void touch(int action, long at, float x, float y) {
        // A single-pointer event with no meta state. It is recycled after use because obtain takes
        // it from a shared pool.
        MotionEvent e = MotionEvent.obtain(mDownTime, mDownTime + at, action, x, y, 0);
        mRecognizer.onTouchEvent(e);
        e.recycle();
    }

    /**
     * Two fingers at x = 500 with pointer ids 0 and 1, placed at heights y0 and y1.
     */
    private void touch2(int action, long at, float y0, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 500;
            coords[i].y = i == 0 ? y0 : y1;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state and button state 0, x and y precision 1, then
        // device id, edge flags, source and flags all 0.
        MotionEvent e = MotionEvent.obtain(mDownTime, mDownTime + at, action, 2, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        mRecognizer.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void quickPressIsATap() {
        touch(MotionEvent.ACTION_DOWN, 0, 120, 340);
        touch(MotionEvent.ACTION_UP, 60, 120, 340);
        // The tap is reported on the up, ahead of onUp, and with the touch's coordinates.
        assertEquals(List.of("down", "tap 120,340", "up"), mEvents);
    }

    @Test
    public void heldPressIsALongPress() {
        touch(MotionEvent.ACTION_DOWN, 0, 200, 200);
        // Idling past the long-press timeout lets the delayed long-press fire while the finger is
        // still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // The up is stamped after the idled span, and no tap may follow a long press.
        touch(MotionEvent.ACTION_UP, ViewConfiguration.getLongPressTimeout() + 250, 200, 200);
        assertEquals(List.of("down", "longPress", "up"), mEvents);
    }

    @Test
    public void fastSwipeIsAFling() {
        touch(MotionEvent.ACTION_DOWN, 0, 500, 1500);
        for (int i = 1; i <= 5; i++) {
            // The finger rises 200 px every 10 ms, from y 1500 to 500 by 50 ms, then lifts at y
            // 400 at 60 ms.
            touch(MotionEvent.ACTION_MOVE, i * 10, 500, 1500 - i * 200);
        }
        touch(MotionEvent.ACTION_UP, 60, 500, 400);
        assertTrue(mEvents.toString(), mEvents.contains("scroll"));
        // Upward motion gives a negative y velocity, which is logged as flingUp.
        assertTrue(mEvents.toString(), mEvents.contains("flingUp"));
    }

    @Test
    public void spreadingTwoFingersScalesAndSilencesScrolls() {
        touch(MotionEvent.ACTION_DOWN, 0, 500, 900);
        // The second finger goes down as pointer index 1, shifted into the action's pointer-index
        // bits.
        touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 900, 1100);
        for (int i = 1; i <= 6; i++) {
            // Each step moves each finger 80 px outward. They start 200 px apart and end 1160 px
            // apart after six steps, so the scale factor exceeds 1.
            touch2(MotionEvent.ACTION_MOVE, 10 + i * 20, 900 - i * 80, 1100 + i * 80);
        }
        touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 420, 1580);
        // After the second finger lifts, the remaining finger jumps 600 px up and lifts. A touch
        // that began as a scale must still produce no scroll or fling.
        touch(MotionEvent.ACTION_MOVE, 220, 500, 300);
        touch(MotionEvent.ACTION_UP, 240, 500, 300);
        assertTrue(mEvents.toString(), mEvents.contains("scaleBegin"));
        assertTrue(mEvents.toString(), mEvents.contains("zoomIn"));
        assertTrue(mEvents.toString(), mEvents.contains("scaleEnd"));
        int begin = mEvents.indexOf("scaleBegin");
        // Checked from scaleBegin to the end of the log, so a scroll before the scale began would
        // not fail this.
        assertTrue(mEvents.toString(), !mEvents.subList(begin, mEvents.size()).contains("scroll"));
        assertTrue(mEvents.toString(), !mEvents.contains("flingUp") && !mEvents.contains("flingDown"));
    }
}
