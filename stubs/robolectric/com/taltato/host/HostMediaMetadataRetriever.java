/*
 * Host stand-in: the device's media file parser behind MediaMetadataRetriever. For an MP4 file (by path or
 * descriptor) it reads the duration from mvhd, the frame size from the video track's tkhd and the frame
 * count from its sample table (stts); other
 * sources and keys fall back to Robolectric's own shadow. A frame of such a file is a plain grey picture
 * of the frame size, since the stand-in recorder (HostMediaRecorder) encodes no frames.
 */
package com.taltato.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class HostMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private final Map<Integer, String> parsed = new HashMap<>();

    @Implementation
    @Override
    protected void setDataSource(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            parse(f.getChannel(), 0, f.length());
        } catch (IOException e) {
            // not a readable file: the shadow's own data, if any, answers
        }
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            FileChannel ch = new FileInputStream(fd).getChannel();
            parse(ch, offset, length < 0 ? ch.size() : Math.min(ch.size(), offset + length)); // the part the caller names
        } catch (IOException e) {
            // not a readable file: the shadow's own data, if any, answers
        }
        super.setDataSource(fd, offset, length);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String value = parsed.get(keyCode);
        return value != null ? value : super.extractMetadata(keyCode);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = super.getFrameAtTime(timeUs, option);
        return frame != null || parsed.isEmpty() ? frame : plainFrame();
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        return parsed.isEmpty() ? super.getFrameAtTime() : plainFrame();
    }

    private Bitmap plainFrame() {
        int w = Integer.parseInt(parsed.getOrDefault(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "0"));
        int h = Integer.parseInt(parsed.getOrDefault(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "0"));
        if (w <= 0 || h <= 0) return null;
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }

    /** Walks the boxes from start to end (positional reads) into moov/trak/mdia. */
    private void parse(FileChannel ch, long start, long end) throws IOException {
        walk(ch, start, end);
        if (!parsed.isEmpty()) {
            parsed.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            parsed.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        }
    }

    private void walk(FileChannel ch, long pos, long end) throws IOException {
        ByteBuffer head = ByteBuffer.allocate(8);
        while (pos + 8 <= end) {
            head.clear();
            if (ch.read(head, pos) < 8) return;
            long size = head.getInt(0) & 0xffffffffL;
            String type = new String(head.array(), 4, 4, "ISO-8859-1");
            if (size < 8 || pos + size > end) return;
            if (type.equals("moov") || type.equals("trak") || type.equals("mdia") || type.equals("minf")
                    || type.equals("stbl")) {
                walk(ch, pos + 8, pos + size);
            } else if (type.equals("stts")) {
                ByteBuffer b = ByteBuffer.allocate((int) Math.min(size - 8, 8 + 8 * 1024));
                ch.read(b, pos + 8);
                long count = 0;
                for (int i = 0, n = b.getInt(4); i < n && 8 + 8 * i + 8 <= b.capacity(); i++) count += b.getInt(8 + 8 * i) & 0xffffffffL;
                parsed.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, String.valueOf(count));
            } else if (type.equals("mvhd") || type.equals("tkhd")) {
                ByteBuffer b = ByteBuffer.allocate((int) Math.min(size - 8, 120));
                ch.read(b, pos + 8);
                boolean v1 = b.get(0) == 1;
                if (type.equals("mvhd")) {
                    long scale = b.getInt(v1 ? 20 : 12) & 0xffffffffL;
                    long duration = v1 ? b.getLong(24) : b.getInt(16) & 0xffffffffL;
                    if (scale > 0) parsed.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration * 1000 / scale));
                } else {
                    int at = v1 ? 88 : 76;
                    int w = b.getInt(at) >>> 16, h = b.getInt(at + 4) >>> 16;
                    if (w > 0 && h > 0) {
                        parsed.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(w));
                        parsed.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(h));
                    }
                }
            }
            pos += size;
        }
    }
}
