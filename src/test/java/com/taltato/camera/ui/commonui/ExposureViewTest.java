package com.taltato.camera.ui.commonui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A scroll on the EV bar reports (bar length, 0, thumb position from the bottom), which the
 * exposure control maps linearly onto its compensation range: the thumb starts in the middle,
 * moves with the finger, stops at both ends, and one change is started and ended per gesture.
 */
@RunWith(RobolectricTestRunner.class)
public class ExposureViewTest {

    @Test
    public void scrollMovesTheThumbWithinTheBarAndReportsOneChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExposureView view = new ExposureView(activity, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 40, 200);
        List<String> events = new ArrayList<>();
        view.setOutputListener(new FocusMeterView.IExposureUIInterface.IOutputListener() {
            @Override
            public void onEvChange(int evIndex, int evValue, int evStep) {
                events.add(evIndex + "," + evValue + "," + evStep);
            }

            @Override
            public void onEvChangeStart() {
                events.add("start");
            }

            @Override
            public void onEvChangeEnd() {
                events.add("end");
            }

            @Override
            public void onExposureViewClear() {
                events.add("clear");
            }
        });

        assertFalse(view.onScroll(0, 10, 1000, 1000));
        view.show();
        view.onScroll(0, 25, 1000, 1000);   // up by 25 of 1000 px: 2 * 200 / 1000 * 25 = +10
        view.onScroll(0, -5000, 1000, 1000); // far down: stops at the bottom
        view.onUp();
        view.onScroll(0, 5000, 1000, 1000);  // far up: stops at the top
        view.onUp();
        view.clear();

        assertEquals(List.of("start", "200,0,110", "200,0,0", "end", "start", "200,0,200", "end", "clear"),
                events);
    }

    @Test
    public void inLandscapeTheThumbFollowsTheFingerAlongTheTurnedBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExposureView view = new ExposureView(activity, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 40);
        List<Integer> positions = new ArrayList<>();
        view.setOutputListener(new FocusMeterView.IExposureUIInterface.IOutputListener() {
            @Override
            public void onEvChange(int evIndex, int evValue, int evStep) {
                positions.add(evStep);
            }

            @Override
            public void onEvChangeStart() {
            }

            @Override
            public void onEvChangeEnd() {
            }

            @Override
            public void onExposureViewClear() {
            }
        });
        view.show();
        // Drawn turned by -90 degrees, the bar's top end is at the left: a finger moving left by
        // 25 of 1000 px raises the thumb by 10; at 270 the top end is at the right.
        view.setOrientation(90, false);
        view.onScroll(25, 0, 1000, 1000);
        view.reset();
        view.setOrientation(270, false);
        view.onScroll(-25, 0, 1000, 1000);

        assertEquals(List.of(110, 110), positions);
    }
}
