package com.taltato.camera.offlinealgo.ncf;

import static com.taltato.camera.mode.ModeScreen.field;
import static com.taltato.camera.mode.ModeScreen.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemProperties;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.taltato.camera.activity.CameraActivity;
import com.taltato.camera.mode.ModeScreen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * NCF simulation (com.taltato.camera.ncf.simulation=true, set for the device before the application starts): the
 * photo mode is NcfSimulationMode, and naming a node (com.taltato.camera.ncf.simulation.node) replays the dump
 * under the cache's dump/<node>/<group>: its preview and capture metadata and its raw frames go through the
 * node's engine to the vendor camera service, and the photo is saved under the node's name.
 */
@RunWith(RobolectricTestRunner.class)
public class NcfSimulationModeTest {
    @BeforeClass
    public static void simulationDevice() {
        System.setProperty("camera.prop.com.taltato.camera.ncf.simulation", "true");
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The title of the first saved photo once it is full size; null before. */
    private String savedPhotoTitle() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id", MediaStore.Images.Media.TITLE}, null, null, null)) {
            if (c == null || !c.moveToFirst()) return null;
            try (InputStream in = app.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0) == 4000 ? c.getString(1) : null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(File file, String json) throws IOException {
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void namedNodeReplaysTheDump() throws Exception {
        // A dump of three raw frames, as the dump side writes it: the preview metadata (three MMF frames on master camera 0), each
        // frame's capture metadata and raw rows, and the service's metadata image.
        File group = new File(app.getCacheDir(), "dump/NcfQcomMMFNode/0");
        assertTrue(group.mkdirs());
        write(new File(group, "preview_result.txt"), "{\"com.taltato.camera.offlineMMF.totalnum\":"
                + "[{\"className\":\"java.lang.Integer\"},{\"value\":3}],"
                + "\"com.qti.chi.multicameraoutputmetadata.OutputMetadataOpticalZoom\":"
                + "[{\"className\":\"[B\"},{\"value\":[0,0,0,0,0,0,0,0]}]}");
        for (int i = 0; i < 3; i++) {
            write(new File(group, "capture_result_" + i + ".txt"), "{\"android.jpeg.orientation\":"
                    + "[{\"className\":\"java.lang.Integer\"},{\"value\":180}]}");
            Files.write(new File(group, "frame_" + i + ".raw").toPath(), new byte[4000 * 2 * 8]);
        }
        Files.write(new File(group, "metaImage.yuv").toPath(), new byte[1024]);

        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        assertEquals(NcfSimulationMode.class, field(screen.module, "mSubMode").getClass());

        SystemProperties.set("com.taltato.camera.ncf.simulation.node", "NcfQcomMMFNode");

        // The full-size photo of the replay, named after the node's simulation.
        assertTrue(runUntil(() -> savedPhotoTitle() != null));
        assertTrue(savedPhotoTitle(), savedPhotoTitle().endsWith("NcfQcomMMFNode_Simulation"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aNodeWithoutADumpEndsTheRun() throws Exception {
        ModeScreen screen = new ModeScreen();
        ActivityController<CameraActivity> controller = screen.start(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));

        // No dump/NcfRawHdrNode in the cache: the run ends at once and clears the node.
        SystemProperties.set("com.taltato.camera.ncf.simulation.node", "NcfRawHdrNode");
        assertTrue(runUntil(() -> "NcfRawHdrNode finish!!!".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", SystemProperties.get("com.taltato.camera.ncf.simulation.node", ""));
        controller.pause().stop().destroy();
    }
}
