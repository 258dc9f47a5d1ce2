/*
 * Round-trips tags through the in-app ExifInterface writer. Each test writes tags into a small
 * JPEG made by Bitmap.compress. It reads them back either with Exif.getExif or with the androidx
 * ExifInterface as a second, separate parser, and compares the values. The last test checks that
 * bytes which are not a JPEG give an empty tag set instead of an exception.
 */
package com.bravimex.utils.exif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ExifInterfaceTest {
    /**
     * Returns a fresh 16x8 JPEG on each call, so every write starts from image data that carries
     * none of the tags under test.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void tagsWrittenIntoJpegAreReadBack() throws IOException {
        ExifInterface exif = new ExifInterface();
        exif.addOrientationTag(90);
        exif.addISO(800);
        exif.addMakerNote("NTDebugStart,iso=800,NTDebugEnd");
        // Timestamp 0 ms in GMT+08:00 is 1970:01:01 08:00:00 local time. The androidx reader must
        // give that back as DateTime, and +08:00 as OffsetTime.
        exif.addDateTimeStampTag(ExifInterface.TAG_DATE_TIME, 0L, TimeZone.getTimeZone("GMT+08:00"));
        exif.addDateTimeOffsetTag(ExifInterface.TAG_OFFSET_TIME, 0L, TimeZone.getTimeZone("GMT+08:00"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exif.writeExif(jpeg(), out);

        ExifInterface back = Exif.getExif(out.toByteArray());
        assertEquals(90, Exif.getOrientation(back));
        assertEquals(Integer.valueOf(800), back.getTagIntValue(ExifInterface.TAG_ISO_SPEED_RATINGS));

        // The thumbnail is a separate JPEG, set on a tag set read back from the first write. The
        // androidx reader must return exactly these bytes, so the writer has to store them
        // unchanged.
        byte[] thumbnail = jpeg();
        ExifInterface withThumb = Exif.getExif(out.toByteArray());
        withThumb.setCompressedThumbnail(thumbnail);
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        withThumb.writeExif(jpeg(), out2);

        // This reads the result with the androidx library, so the file is checked by a parser
        // other than the one that wrote it.
        androidx.exifinterface.media.ExifInterface reader = new androidx.exifinterface.media.ExifInterface(
                new java.io.ByteArrayInputStream(out2.toByteArray()));
        assertArrayEquals(thumbnail, reader.getThumbnailBytes());
        assertEquals("1970:01:01 08:00:00", reader.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME));
        assertEquals("+08:00", reader.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_OFFSET_TIME));
    }

    @Test
    public void writerStreamAddsTagsAndMirroredOrientationRoundTrips() throws IOException {
        ExifInterface exif = new ExifInterface();
        // A second writing path: the orientation is built with buildTag and setTag from the value
        // getOrientationValueForRotation gives for 270. It is then written through the writer
        // stream instead of writeExif.
        exif.setTag(exif.buildTag(ExifInterface.TAG_ORIENTATION,
                new Short[]{ExifInterface.getOrientationValueForRotation(270)}));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exif.getExifWriterStream(out).write(jpeg());
        assertEquals(270, Exif.getOrientation(Exif.getExif(out.toByteArray())));

        ExifInterface mirrored = new ExifInterface();
        // A mirrored 180 must come back as raw orientation 4. The EXIF standard defines 4 as a
        // vertical flip, which is the same as a 180° turn plus a horizontal mirror.
        mirrored.addOrientationTag(180, true);
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        mirrored.writeExif(jpeg(), out2);
        assertEquals(Integer.valueOf(4), Exif.getExif(out2.toByteArray()).getTagIntValue(ExifInterface.TAG_ORIENTATION));
    }

    @Test
    public void unreadableDataGivesEmptyExif() {
        // Three bytes that are no JPEG: getExif still returns an object, with no orientation tag,
        // so getOrientation falls back to 0, and buildTag gives null for this tag id.
        ExifInterface exif = Exif.getExif(new byte[]{1, 2, 3});
        assertNull(exif.getTagIntValue(ExifInterface.TAG_ORIENTATION));
        assertEquals(0, Exif.getOrientation(exif));
        assertNull(exif.buildTag(0x7fff, "x"));
    }
}
