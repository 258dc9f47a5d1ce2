/*
 * Checks the engine wrapper on a device that lacks its native library. Before the tests, the
 * library's system property is set to absent for HostLibraryRunner, and it is cleared afterwards.
 * The test then expects isSupported to be false, and both the capture and the preview factory to
 * throw IllegalStateException instead of handing out an engine.
 */
package com.arcsoft.imagepp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.taltato.host.HostLibraryRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** On a device without the engine's native library, loading it fails and the wrapper makes no engines. */
@RunWith(HostLibraryRunner.class)
public class ArcSoftPPEngineMissingLibraryTest {
    private static final String LIBRARY = "camera.lib.jni_arcsoft_camera_pp_engine";

    @BeforeClass
    public static void deviceWithoutTheLibrary() {
        // This is set in @BeforeClass, so the library is already marked absent before any test
        // method touches the engine class.
        System.setProperty(LIBRARY, "absent");
    }

    @AfterClass
    public static void restore() {
        // Cleared so that the absence does not carry over to other test classes run in the same
        // JVM.
        System.clearProperty(LIBRARY);
    }

    @Test
    public void missingLibraryLeavesTheEngineUnsupported() {
        assertFalse(ArcSoftPPEngine.isSupported());
        assertThrows(IllegalStateException.class, () -> ArcSoftPPEngine.createCapturePP(CaptureMode.Default));
        assertThrows(IllegalStateException.class, ArcSoftPPEngine::createPreviewPP);
    }
}
