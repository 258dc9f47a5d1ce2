/*
 * Static helpers that read whole assets, raw resources and content URIs into memory, and write
 * byte arrays to content URIs. The URI readers open and close the stream themselves and hand the
 * copy loop to readBytes. The URI and raw-resource readers report failure by returning null. The
 * asset reader throws IOException instead.
 */
package com.taltato.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Rebuilds the text line by line and appends '\n' after every line. CRLF endings therefore
     * become LF, and a trailing newline is added even when the asset lacks one. An empty asset
     * gives an empty string. Decoding uses the platform default charset.
     */
    public static String getStringFromFileInAssets(Context context, String fileName) throws IOException {
        StringBuilder data = new StringBuilder();

        try (InputStream inputStream = context.getAssets().open(fileName)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            while ((line = reader.readLine()) != null) {
                data.append(line).append("\n");
            }
        }

        return data.toString();
    }

    /**
     * Copies the resource in 1024-byte chunks. An IOException while reading yields null rather
     * than a partial array, so callers must check for null.
     */
    public static byte[] getRawFileContent(Context context, int rawResourceId) {
        byte[] buffer = new byte[1024];
        int bytesRead;

        try (InputStream inputStream = context.getResources().openRawResource(rawResourceId);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            return outputStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readBytesFromUri(Context context, Uri uri) {
        return readBytesFromUri(context.getContentResolver(), uri);
    }

    /**
     * Returns null for a null uri, when the resolver gives no stream, or after a logged
     * IOException. An empty source gives an empty array, not null.
     */
    public static byte[] readBytesFromUri(ContentResolver contentResolver, Uri uri) {
        byte[] data = null;
        if (uri != null) {
            try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                if (inputStream != null) {
                    data = readBytes(inputStream);
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "getBytesFromUri failed : ", e);
            }
        }
        return data;
    }

    /**
     * Failures are only logged and never reported to the caller. A null stream from the resolver
     * means nothing is written, with no log. The log line shows the array's default toString, not
     * its contents.
     */
    public static void writeBytesToUri(Context context, Uri uri, byte[] data) {
        if (data == null || uri == null) {
            LogUtil.e(TAG, "writeBytesToUri failed: uri=" + uri + ", data=" + (data == null ? "null" : data));
            return;
        }
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
            if (outputStream != null) {
                outputStream.write(data);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "wtri bytes from uri failed : ", e);
        }
    }

    /**
     * Drains the stream to its end in 4096-byte chunks but does not close it. Closing stays with
     * the caller, as readBytesFromUri does with try-with-resources.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }
}
