/*
 * Opens each listed mode in turn with command 200 and checks the class of the manager's current
 * panel field. Before each opening after the first it sends command 201 with the mode opened
 * before. The map's insertion order fixes the sequence, so every 201 names the mode of the
 * previous pass.
 */
package com.taltato.camera.ui.uipackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.taltato.camera.ui.baseui.AbstractModeUINode;
import com.taltato.camera.ui.modeui.BeautyUINode;
import com.taltato.camera.ui.modeui.CameraNightShotUINode;
import com.taltato.camera.ui.modeui.CameraPanoramaNightUINode;
import com.taltato.camera.ui.modeui.CameraPanoramaUINode;
import com.taltato.camera.ui.modeui.CameraProUINode;
import com.taltato.camera.ui.modeui.CameraSlowMotionUINode;
import com.taltato.camera.ui.modeui.CameraTimelapseSeekbarUINode;
import com.taltato.camera.ui.modeui.PhotoUINode;
import com.taltato.camera.ui.modeui.VideoUINode;
import com.taltato.camera.ui.uicontext.CameraScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mode that the module opens (command 200) gets its panel above the shutter (the portrait and
 * bokeh modes, 9 and 10, have theirs in the bottom function row).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraModeUIManagerTest {

    @Test
    public void eachOpenedModeGetsItsPanel() throws Exception {
        CameraScreen screen = CameraScreen.start();
        CameraModeUIManager manager = screen.get(screen.ui, "mModeUIManager");
        // Insertion order is kept, so the modes open as 0 to 7, then 11, 12 and 16; 16 expects the
        // same class as 5.
        Map<Integer, Class<?>> panels = new LinkedHashMap<>();
        panels.put(0, PhotoUINode.class);
        panels.put(1, BeautyUINode.class);
        panels.put(2, CameraProUINode.class);
        panels.put(3, CameraPanoramaUINode.class);
        panels.put(4, CameraNightShotUINode.class);
        panels.put(5, VideoUINode.class);
        panels.put(6, CameraPanoramaNightUINode.class);
        panels.put(7, CameraTimelapseSeekbarUINode.class);
        panels.put(11, CameraSlowMotionUINode.class);
        panels.put(12, CameraSuperMacroUINode.class);
        panels.put(16, VideoUINode.class);
        // -1 means no mode is open yet, so the first pass sends no 201.
        int open = -1;
        for (Map.Entry<Integer, Class<?>> e : panels.entrySet()) {
            if (open >= 0) {
                screen.ui.sendCommand(201, open, 0, null, 0);
            }
            screen.ui.sendCommand(200, e.getKey(), 0, null, 0);
            // Lets queued work run before the panel field is read.
            CameraScreen.idle();
            // Read by reflection through the screen's field accessor.
            AbstractModeUINode panel = screen.get(manager, "mCureUINode");
            assertNotNull("no panel for mode " + e.getKey(), panel);
            assertEquals("mode " + e.getKey(), e.getValue(), panel.getClass());
            open = e.getKey();
        }
    }
}
