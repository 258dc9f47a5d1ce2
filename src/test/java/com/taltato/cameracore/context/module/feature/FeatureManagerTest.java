package com.taltato.cameracore.context.module.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** The shutter chain: face, timer, screen flash, AE/AF, then the module, by their priorities. */
@RunWith(RobolectricTestRunner.class)
public class FeatureManagerTest {
    private final List<String> order = new ArrayList<>();
    private FeatureManager featureManager;
    private Link timer;

    /** Stands in the chain at a real feature's priority and records that it was asked. */
    private class Link implements IFeature.IShutterListener {
        final String name;
        final int priority;
        /**
         * When true, the click stops at this link; when false, the click passes on.
         */
        boolean consume;

        Link(String name, int priority) {
            this.name = name;
            this.priority = priority;
            // Registration happens in the constructor, so featureManager must be built before any
            // link.
            featureManager.registerOnShutterButtonListener(this);
        }

        @Override public int getShutterPriority() { return priority; }
        @Override public boolean onShutterButtonClick() { order.add(name); return consume; }
        @Override public boolean onShutterButtonLongPressed() { return false; }
        @Override public boolean onShutterButtonLongPressCanceled() { return false; }
    }

    private int priorityOf(int key) {
        return ((IFeature.IShutterListener) featureManager.getFeature(key)).getShutterPriority();
    }

    @Before
    public void setUp() {
        ShadowSystemProperties.override("ro.product.device", "Tetris");
        featureManager = new FeatureManager(RuntimeEnvironment.getApplication());
        new Link("aeaf", priorityOf(FeatureManager.KEY_AE_AF_AWB_MANAGER));
        new Link("module", Integer.MAX_VALUE);
        timer = new Link("timer", priorityOf(FeatureManager.KEY_TIMER_MANAGER));
        new Link("face", priorityOf(FeatureManager.KEY_FACE_DETECTION_MANAGER));
        // Screen flash may be absent from this feature set; its link and its expected place are
        // added only when it exists.
        if (featureManager.getFeature(FeatureManager.KEY_SCREEN_FLASH) != null) {
            new Link("flash", priorityOf(FeatureManager.KEY_SCREEN_FLASH));
        }
    }

    @Test
    public void shutterVisitsFeaturesInPriorityOrderThenModule() {
        // No link consumes the click, so it is not intercepted and the call returns false.
        assertFalse(featureManager.onShutterButtonClicked());
        List<String> expected = new ArrayList<>(Arrays.asList("face", "timer", "aeaf", "module"));
        if (featureManager.getFeature(FeatureManager.KEY_SCREEN_FLASH) != null) {
            // Flash sits between timer and AE/AF, at index 2 after face and timer.
            expected.add(2, "flash");
        }
        assertEquals(expected, order);
    }

    @Test
    public void interceptingFeatureResumesTheChainAfterItself() {
        timer.consume = true;
        assertTrue(featureManager.onShutterButtonClicked());
        assertEquals(Arrays.asList("face", "timer"), order);

        order.clear();
        timer.consume = false;
        // Resuming from the timer's priority visits neither face nor timer and ends at the module.
        featureManager.triggerShutterButtonClicked(timer.priority);
        assertFalse(order.contains("face") || order.contains("timer"));
        assertEquals("module", order.get(order.size() - 1));

        order.clear();
        featureManager.setEnable(false);
        // Once disabled, resuming neither visits a link nor reports the click as taken.
        assertFalse(featureManager.triggerShutterButtonClicked(timer.priority));
        assertTrue(order.isEmpty());
    }
}
