/*
 * Serves a content provider that answers a photos app's questions about this camera's media:
 * whether an image is a special type (REFOCUS, from its EXIF description), the names, activities
 * and icons of each special type, and the progress of media still being processed. query, delete
 * and openFile first run validateCallingPackage, which throws SecurityException when the calling
 * package is refused. insert skips that check for calls from this app's own uid. insert records a
 * ProcessingMedia in ProcessingMediaManager and the temp file path in mCacheMap, a ten-entry
 * access-ordered cache whose evictions, like the startup sweep queued in onCreate, delete
 * cache-<id> and preview-<id> files on one background thread. query serves progress rows until
 * delete removes the item, and openFile serves the temp file until its path is evicted.
 */
package com.taltato.camera.provider;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.taltato.camera.R;
import com.taltato.common.google.android.apps.photos.api.PhotosOemApi;
import com.taltato.common.utils.BitmapUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SpecialTypeProvider extends ContentProvider {

    private static final String TAG = "SpecialTypeProvider";
    private static int BOKEH_EDITOR_ICON_ID = R.drawable.ic_artistic_blur;
    private static final String BOKEH_EDITOR_PACKAGE_NAME = "com.bravimex.photos.editor";
    private static final String BOKEH_EDITOR_ACTIVITY_NAME = "com.taltato.common.refocus.ui.RefocusActivity";

    private static final String SPRD_BOKEH_EDITOR_PACKAGE_NAME = "com.android.gallery3d";
    private static final String SPRD_BOKEH_EDITOR_ACTIVITY_NAME = "com.android.gallery3d.app.GalleryActivity";

    private static int FACE_BEAUTY_EDITOR_ICON_ID = R.drawable.ic_face_beauty_on;
    private static final String FACE_BEAUTY_EDITOR_PACKAGE_NAME= "com.bravimex.photos.editor";

    /**
     * Codes that mUriMatcher returns for the paths registered in attachInfo; query, delete, insert
     * and openFile each switch on them, and a Uri matching none yields UriMatcher.NO_MATCH.
     */
    private static final int QUERY_SPECIAL_TYPE_ID = 1;
    private static final int QUERY_SPECIAL_TYPE_METADATA = 2;
    private static final int LOAD_BADGE_ICON = 3;
    private static final int LOAD_INTERACT_ICON = 4;
    private static final int LOAD_DIALOG_ICON = 5;
    private static final int DELETE_BY_ID = 6;
    private static final int QUERY_PROCESSING_METADATA = 7;
    private static final int QUERY_PROCESSING_METADATA_BY_ID = 8;
    private static final int QUERY_DISCOVER = 9;
    private static final int QUERY_DISCOVER_SPECIAL_TYPES = 10;
    private static final int LOAD_SEARCH_ICON = 11;
    private static final int LOAD_EXTERNAL_EDITOR_ICON = 12;
    private static final int OPEN_FILTER_OUTPUT_FILE = 14;

    /**
     * UriMatcher patterns: * stands for one path segment of any text and # for one segment of
     * digits only, so processing/abc does not match MATCH_PROCESSING_BY_ID and falls to the
     * default branches.
     */
    private static final String MATCH_PATH_SPECIAL_TYPE_ID = "type/*";
    private static final String MATCH_PATH_SPECIAL_TYPE_METADATA = "data/*";
    private static final String MATCH_PROCESSING_BY_ID = "processing/#";
    private static final String MATCH_PROCESSING_METADATA = "processing";
    private static final String MATCH_PATH_DELETE_BY_ID = "delete/#";
    private static final String MATCH_PATH_DISCOVER = "discover";
    private static final String MATCH_PATH_DISCOVER_TYPE_INFOS = "discover/*";
    private static final String MATCH_PATH_UNFILTERED_IMAGE = "filter/*";

    /**
     * Index in Uri.getPathSegments of the drawable id in icon/<id>/<type>; segment 0 is the
     * literal icon.
     */
    private static final int RESOURCE_ID_PATH_INDEX = 1;

    /**
     * Handed back under the key version when call is invoked with method version.
     */
    private static final int VERSION = 4;


    /**
     * Byte limit, 18 × 1024 × 1024 = 18,874,368, up to which queryMediaDescriptionAboveQ parses a
     * JPEG's EXIF; a stream reporting more is answered with no special type.
     */
    private static final int MAX_SIZE = 18 * 1024 * 1024;
    private TrustedPartners mTrustedPartners;
    /**
     * Set once in attachInfo from PhotosOemApi.getAuthority; both the UriMatcher patterns and the
     * icon Uris built in querySpecialTypeMetadata use it, so the two stay consistent.
     */
    private String authority;
    private UriMatcher mUriMatcher;
    private ContentResolver mContentResolver;
    private String mEditorIconUri;
    private Context mContext;

    public static final int CACHE_SIZE = 10;
    /**
     * Maps a media store id to the temp-file-path given to insert, and holds at most CACHE_SIZE
     * ids. The synchronized wrapper matters because in this access-ordered map even get reorders
     * entries, and provider calls can arrive on several threads at once.
     */
    private final Map<Long, String> mCacheMap = Collections.synchronizedMap(new LRUCache(CACHE_SIZE));

    /**
     * One worker thread runs file cleanup in submission order, so the startup sweep queued by
     * onCreate finishes before any eviction cleanup starts. The queue holds 1024 tasks; past that
     * the default abort policy throws RejectedExecutionException back to the caller of execute.
     */
    private final ExecutorService mExecutorService = new ThreadPoolExecutor(
            1, 1, 5L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1024),
            r -> new Thread(r,"SpecialTypeCleaner"));

    /**
     * Access-ordered LinkedHashMap that drops its least recently used entry once it grows past
     * cacheSize, and queues deletion of that entry's cache and preview files.
     */
    public class LRUCache extends LinkedHashMap<Long, String> {

        private final int cacheSize;

        public LRUCache(int cacheSize) {
            // The third argument true orders entries by access, so a get moves an id to the newest
            // end; capacity cacheSize + 1 with load factor 1.0 lets the map briefly hold cacheSize
            // + 1 entries before eviction without rehashing.
            super(cacheSize + 1, 1.0f, true);
            this.cacheSize = cacheSize; // 指定缓存大小
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, String> eldest) {
            // With cacheSize 10 the eleventh distinct put makes size() 11, so the eldest entry
            // leaves the map at once while its files are removed later on mExecutorService.
            final boolean cleanup = size() > cacheSize;
            if (cleanup) {
                mExecutorService.execute(() -> {
                    final String filePath = eldest.getValue();
                    // A null path comes from an insert that carried no temp-file-path, leaving
                    // nothing to delete.
                    if (filePath != null) {
                        try {
                            final File file = new File(filePath);
                            if (file.exists()) {
                                final boolean deleteCache = file.delete();
                                // Takes the id from the file name, e.g. cache-42 gives 42, so
                                // preview-42 in the same folder can be removed too; a name shorter
                                // than cache- throws StringIndexOutOfBoundsException, which the
                                // catch below logs.
                                final String id = file.getName().substring("cache-".length());
                                LogUtil.v(TAG, "removeEldestEntry: " + file + ":" + deleteCache);
                                final File preview = new File(file.getParent(), "preview-" + id);
                                // The preview is only removed when the cache file itself still
                                // existed when the task ran.
                                final boolean deletePreview = preview.delete();
                                LogUtil.v(TAG, "removeEldestEntry: " + preview + ":" + deletePreview);
                            }
                        } catch (Exception | Error  e) {
                            LogUtil.e(TAG, "removeEldestEntry: ", e);
                        }
                    }
                });
            }
            return cleanup;
        }
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        LogUtil.log(TAG, "SpecialTypeProvider attachInfo start ..");
        mContext = context;
        mContentResolver = context.getContentResolver();
        // Certificates come from a fixed string-array resource; the HashSet drops any duplicate
        // entries.
        final String[] mTrustedPartnerCertificates = context.getResources().getStringArray(R.array.trusted_certificates_fixed);
        final Set<String> fixedCertificates = new HashSet<>(Arrays.asList(mTrustedPartnerCertificates));
        mTrustedPartners = new TrustedPartners(context, fixedCertificates);
        authority = PhotosOemApi.getAuthority(context);
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, MATCH_PATH_SPECIAL_TYPE_ID, QUERY_SPECIAL_TYPE_ID);
        mUriMatcher.addURI(authority, MATCH_PATH_SPECIAL_TYPE_METADATA, QUERY_SPECIAL_TYPE_METADATA);
        mUriMatcher.addURI(authority, MATCH_PROCESSING_METADATA, QUERY_PROCESSING_METADATA);
        mUriMatcher.addURI(authority, MATCH_PROCESSING_BY_ID, QUERY_PROCESSING_METADATA_BY_ID);
        mUriMatcher.addURI(authority, MATCH_PATH_DELETE_BY_ID, DELETE_BY_ID);
        // Icon paths take a numeric drawable id and then a type segment; openFile turns that
        // segment's match code into the IconQuery.Type passed to loadIcon.
        mUriMatcher.addURI(authority,
                "icon/#/badge",
                LOAD_BADGE_ICON);
        mUriMatcher.addURI(authority,
                "icon/#/interact",
                LOAD_INTERACT_ICON);
        mUriMatcher.addURI(authority,
                "icon/#/dialog",
                LOAD_DIALOG_ICON);
        mUriMatcher.addURI(authority,
                "icon/#/search",
                LOAD_SEARCH_ICON);
        mUriMatcher.addURI(authority,
                MATCH_PATH_UNFILTERED_IMAGE,
                OPEN_FILTER_OUTPUT_FILE);
        LogUtil.log(TAG, "SpecialTypeProvider attachInfo end ..mEditorIconUri = " + mEditorIconUri);
    }

    @Override
    public boolean onCreate() {
        LogUtil.i(TAG, "onCreate: ");
        mExecutorService.execute(this::clearAllCaches);
        return true;
    }

    /**
     * Sweeps files left in the external cache dir, driven by preview-<id> names: if MediaStore
     * image <id> is still pending, the preview bytes become its content and pending is cleared;
     * then preview-<id> and cache-<id> are deleted either way.
     */
    private void clearAllCaches() {
        LogUtil.i(TAG, "clearAllCaches: +++");
        try {
            final Context context = getContext();
            if (context != null) {
                final File cacheDir = context.getExternalCacheDir();
                if (cacheDir != null && cacheDir.exists()) {
                    final File[] files = cacheDir.listFiles();
                    if (files != null && files.length != 0) {
                        // Only preview- files drive the sweep; a cache-<id> file without a
                        // matching preview is left in place.
                        Arrays.stream(files).filter(file ->
                                file.getName().startsWith("preview-") && file.isFile()).forEach(file -> {
                                    try {
                                        final String id = file.getName().substring("preview-".length());
                                        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id).build();
                                        {
                                            final ContentResolver resolver = context.getContentResolver();
                                            { // 仍处于 pending 状态的媒体：写入预览内容并取消 pending
                                                LogUtil.d(TAG, "clearAllCaches: query=" + uri);
                                                try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                                                    if (cursor != null) {
                                                        while (cursor.moveToNext()) {
                                                            // getColumnIndex returns -1 when is_pending is
                                                            // absent, which makes getInt throw; the surrounding
                                                            // catch logs it and the deletes below still run.
                                                            final int pending = cursor.getInt(cursor.getColumnIndex("is_pending"));
                                                            LogUtil.d(TAG, "clearAllCaches: pending=" + pending);
                                                            if (pending == 1) {
                                                                try (OutputStream outputStream = resolver.openOutputStream(uri);
                                                                     FileInputStream inputStream = new FileInputStream(file)) {
                                                                    if (outputStream != null) {
                                                                        // The whole preview is copied before is_pending is
                                                                        // cleared, so the media only becomes visible with
                                                                        // content; update and notifyChange run only when an
                                                                        // output stream could be opened.
                                                                        inputStream.transferTo(outputStream);
                                                                        final ContentValues values = new ContentValues();
                                                                        values.put("is_pending", 0);
                                                                        final int update = resolver.update(uri, values, null);
                                                                        LogUtil.d(TAG, "clearAllCaches: update=" + update);
                                                                        resolver.notifyChange(uri, null);
                                                                    }
                                                                } catch (Exception e) {
                                                                    LogUtil.e(TAG, "clearAllCaches: ", e);
                                                                }
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    LogUtil.e(TAG, "clearAllCaches: ", e);
                                                }
                                            }
                                        }
                                        // Reached whatever the query did, because every MediaStore
                                        // failure above is caught; the delete results are only
                                        // logged.
                                        LogUtil.v(TAG, "clearAllCaches: delete preview:" + file.delete());
                                        final boolean delete = new File(cacheDir, "cache-" + id).delete();
                                        LogUtil.v(TAG, "clearAllCaches: delete cache:" + delete);
                                    } catch (Exception | Error e) {
                                        LogUtil.e(TAG, "clearAllCaches: delete " + file, e);
                                    }
                        });
                    }
                }
            }
        } catch (Exception | Error e) {
            LogUtil.e(TAG, "clearAllCaches: ", e);
        }
        LogUtil.i(TAG, "clearAllCaches: ---");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        LogUtil.log(TAG, "SpecialProvider call method = " + method + ", arg = " + arg);
        if (TextUtils.equals("version", method)) {
            return querySpecialTypesVersion();
        }

        return super.call(method, arg, extras);
    }

    private Bundle querySpecialTypesVersion() {
        Bundle bundle = new Bundle();
        bundle.putInt("version", VERSION);
        return bundle;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri,
                        @Nullable String[] projection,
                        @Nullable String selection,
                        @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        LogUtil.log(TAG, "query, uri = " + uri);
        validateCallingPackage();
        int match = mUriMatcher.match(uri);
        switch (match) {
            case QUERY_SPECIAL_TYPE_ID:
                return queryMediaDescriptionById(uri);
            case QUERY_SPECIAL_TYPE_METADATA:
                return querySpecialTypeMetadata(uri, projection);
            case QUERY_PROCESSING_METADATA:
                return queryProcessingMetadata(null);
            case QUERY_PROCESSING_METADATA_BY_ID:
                // parseId reads the last path segment as a long, e.g. processing/57 gives 57.
                long id = ContentUris.parseId(uri);
                return queryProcessingMetadata(id);
            default:
                LogUtil.i(TAG, "query: Unrecognized " + uri);
        }
        // Unmatched Uris, including the icon, filter and delete paths, return null here rather
        // than throwing.
        return null;
    }

    private void addSpecialTypeRow(String[] projection, MatrixCursor cursor, SpecialType specialType) {
        final Object[] row = new Object[projection.length];

        int i = 0;
        for (String p : projection) {
            switch (p) {
                case "special_type_id":
                    row[i] = specialType.name();
                    break;
                default:
                    row[i] = null;
                    break;
            }
            i++;
        }

        cursor.addRow(row);
    }

    /**
     * Builds one row per ProcessingMediaManager item with its id, progress status and percentage;
     * a null id lists every item, otherwise only items whose id equals it, so an unknown id yields
     * an empty cursor.
     */
    private Cursor queryProcessingMetadata(@Nullable Long mediaStoreId) {
        LogUtil.log(TAG, "query processing metadata, mediaStoreId = " + mediaStoreId +
                "    processMedia size = " +
                ProcessingMediaManager.getInstance().getProcessingMedia().size());
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "media_store_id",
                "progress_status",
                "progress_percentage"
        });
        boolean matchAll = mediaStoreId == null;
        for (ProcessingMediaManager.ProcessingMedia processingMedia
                : ProcessingMediaManager.getInstance().getProcessingMedia()) {
            if (matchAll || processingMedia.getMediaStoreId() == mediaStoreId) {
                cursor.addRow(new Object[]{
                        processingMedia.getMediaStoreId(),
                        processingMedia.getProgressStatus(),
                        processingMedia.getProgressPercentage()
                });
                LogUtil.log(TAG, "cursor add processing media, mediaStoreId = "
                        + processingMedia.getMediaStoreId()
                        + "     media = " + processingMedia.getTempFilePath());
            }
        }

        // Places the cursor before its first row so a caller's first moveToNext reads row 0.
        cursor.moveToPosition(-1);
        return cursor;
    }


    @NonNull
    private Cursor queryMediaDescriptionById(@NonNull Uri uri) {
        return queryMediaDescriptionAboveQ(uri);
    }

    @NonNull
    private Cursor queryMediaDescriptionUnderQ(@NonNull Uri uri) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "special_type_id"
        });
        int readPermission = ContextCompat
                .checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            return cursor;
        }

        long mediaStoreId = PhotosOemApi.getMediaStoreIdFromQueryTypeUri(uri);
        String typeInformationValue = "";
        Cursor mediaCursor = null;
        try {
            mediaCursor = mContentResolver.query(MediaStore.Files.getContentUri("external"),
                    new String[]{"description"},
                    MediaStore.Files.FileColumns._ID + "=?",
                    new String[]{String.valueOf(mediaStoreId)},
                    null);
            if (mediaCursor != null && mediaCursor.moveToFirst()) {
                String descriptionString = mediaCursor.getString(0);
                mediaCursor.close();
                if (TextUtils.isEmpty(descriptionString)) {
                    LogUtil.log(TAG, "[queryMediaDescriptionById] this media file hasn't description");
                    return cursor;
                }

                LogUtil.log(TAG, "[queryMediaDescriptionById] description from database is "
                        + descriptionString);
                if (descriptionString.contains("refocus_ok")) {
                    typeInformationValue = SpecialType.REFOCUS.name();
                }

                if (TextUtils.isEmpty(typeInformationValue)) {
                    return cursor;
                }
                cursor.addRow(new Object[]{typeInformationValue});
            } else {
                LogUtil.w(TAG, "[queryMediaDescriptionById] cursor = " + mediaCursor + ", in uri = " + uri);
            }
        } finally {
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
        LogUtil.log(TAG, "[queryMediaDescriptionById] final description = " + typeInformationValue);
        return cursor;
    }

    @NonNull
    private Cursor queryMediaDescriptionAboveQ(@NonNull Uri uri) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "special_type_id"
        });
        // checkSelfPermission tests this app's own grants, not the caller's; both image and video
        // read access are needed before any lookup happens.
        int readPermission = ContextCompat
                .checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_IMAGES);
        int readVideo = ContextCompat
                .checkSelfPermission(mContext, Manifest.permission.READ_MEDIA_VIDEO);

        if (readPermission != PackageManager.PERMISSION_GRANTED ||
                readVideo != PackageManager.PERMISSION_GRANTED) {
            LogUtil.w(TAG, "have not PERMISSION_GRANTED");
            return cursor;
        }

        long mediaStoreId = PhotosOemApi.getMediaStoreIdFromQueryTypeUri(uri);
        ProcessingMediaManager.ProcessingMedia media =
                ProcessingMediaManager.getInstance().get(mediaStoreId);
        // Media still registered through insert is answered from the description given there,
        // without opening its MediaStore entry; no desc, or one without refocus, gives an empty
        // cursor.
        if (media != null) {
            LogUtil.i(TAG, "queryMediaDescriptionAboveQ: skipped processing mediaId=" + mediaStoreId);
            final String desc = media.getDesc();
            if (desc != null && desc.contains("refocus")) {
                cursor.addRow(new Object[]{SpecialType.REFOCUS.name()});
            }
            return cursor;
        }
        try (Cursor filesCursor = mContentResolver
                .query(MediaStore.Files.getContentUri("external"),
                        new String[]{"volume_name", "media_type", "mime_type", "_display_name"},
                        MediaStore.Files.FileColumns._ID + "=?",
                        new String[]{String.valueOf(mediaStoreId)},
                        null)) {
            if (filesCursor == null || !filesCursor.moveToNext()) {
                LogUtil.w(TAG, "[queryMediaDescriptionAboveQ] not found mediaId " + mediaStoreId);
                return cursor;
            }
            final String volumeName = filesCursor.getString(0);
            final int mediaType = filesCursor.getInt(1);
            final String mime = filesCursor.getString(2);
            final String name = filesCursor.getString(3);
            LogUtil.v(TAG, "queryMediaDescriptionAboveQ: id=" + mediaStoreId + ",name=" + name + ", mimeType=" + mime + ",volume=" + volumeName);
            if (TextUtils.isEmpty(volumeName)) {
                return cursor;
            }
            // Any volume name containing external_primary maps to the generic external volume;
            // other names pass through unchanged.
            final String volume = volumeName.contains("external_primary") ? "external" : volumeName;
            // Media type 1 is MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE; video and other files
            // never receive a special type here.
            if (mediaType != 1) {
                return cursor;
            }
            // Only JPEG images are opened; other image MIME types fall through to the empty
            // cursor.
            if ("image/jpeg".equals(mime)) {
                final Uri imageUri = MediaStore.Images.Media.getContentUri(volume, mediaStoreId);
                try(InputStream is = mContentResolver.openInputStream(imageUri)) {
                    if (is != null) {
                        // The byte count from available() is compared with MAX_SIZE; a stream
                        // reporting 20 MiB skips EXIF parsing and the cursor comes back empty.
                        final int available = is.available();
                        LogUtil.i(TAG, "queryMediaDescriptionAboveQ: available=" + available);
                        String value = null;
                        if (available <= MAX_SIZE) {
                            // ExifInterface reads the image description tag from the open stream;
                            // any value containing refocus, e.g. refocus_ok, marks the image as
                            // REFOCUS.
                            final String desc = new ExifInterface(is).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
                            if (desc != null && desc.contains("refocus")) {
                                value = SpecialType.REFOCUS.name();
                            }
                        }
                        if (value != null) {
                            cursor.addRow(new Object[]{value});
                        }
                        return cursor;
                    }
                } catch (Exception e) {
                    LogUtil.w(TAG, "[queryMediaDescriptionAboveQ] e = " + e);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "queryMediaDescriptionAboveQ: ", e);
        }
        return cursor;
    }

    @Nullable
    private String queryVideoDescription(long mediaStoreId) {
        String typeInformationValue = null;
        Cursor videoCursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.VideoColumns.DESCRIPTION},
                MediaStore.Video.Media._ID + "=?",
                new String[]{String.valueOf(mediaStoreId)}, null);
        if (videoCursor != null) {
            if (videoCursor.moveToFirst()) {
                typeInformationValue = videoCursor.getString(0);
            }
            videoCursor.close();
        }
        return typeInformationValue;
    }


    @Nullable
    private Cursor querySpecialTypeMetadata(@NonNull Uri uri, @Nullable String[] projection) {
        String specialTypeId = PhotosOemApi.getSpecialTypeIdFromQueryDataUri(uri);
        // An empty id maps to SpecialType.NONE; otherwise the segment must equal a constant name
        // exactly, e.g. data/REFOCUS gives REFOCUS.
        SpecialType specialType = TextUtils.isEmpty(specialTypeId) ? SpecialType.NONE
                : SpecialType.valueOf(specialTypeId);
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        int i = 0;
        for (String p : projection) {
            switch (p) {
                case "special_type_name":
                    row[i] = getContext().getString(specialType.nameResourceId);
                    break;
                case "special_type_description":
                    row[i] = getContext().getString(specialType.descriptionResourceId);
                    break;
                case "special_type_icon_uri":
                    Uri.Builder iconUriBuilder = new Uri.Builder();
                    iconUriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
                    iconUriBuilder.authority(authority);
                    iconUriBuilder.appendPath("icon");
                    iconUriBuilder.appendPath(String.valueOf(specialType.iconResourceId));
                    // The row holds the builder itself; MatrixCursor.getString turns it into text
                    // through toString.
                    row[i] = iconUriBuilder;
                    LogUtil.log(TAG, "icon uri = " + iconUriBuilder);
                    break;
                case "launch_activity_package_name":
                    row[i] = getContext().getPackageName();
                    break;
                case "launch_activity_class_name":
                    row[i] = specialType.getLaunchActivityClassName();
                    break;
                case "configuration":
                    row[i] = specialType.getConfiguration().getKey();
                    break;
                case "edit_activity_package_name":
                    // A SpecialType without its own editor package points the edit action at this
                    // app's package.
                    row[i] = specialType.getEditPackageName() == null ?
                            getContext().getPackageName() :
                            specialType.getEditPackageName();
                    break;
                case "edit_activity_class_name":
                    row[i] = specialType.getEditActivityClassName();
                    break;
                case "interact_activity_package_name":
                    row[i] = getContext().getPackageName();
                    break;
                case "interact_activity_class_name":
                    row[i] = specialType.getInteractActivityClassName();
                    break;
                default:
                    row[i] = null;
                    break;
            }
            i++;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        LogUtil.log(TAG, "SpecialTypeProvider delete uri = " + uri);
        validateCallingPackage();
        switch (mUriMatcher.match(uri)) {
            case DELETE_BY_ID:
                Util.checkArgument(selection == null);
                Util.checkArgument(selectionArgs == null);
                if (Log.isLoggable(TAG, Log.INFO)) {
                    LogUtil.i(TAG, "Doing dummy delete handling for " + uri + ", returning 1");
                }
                return 1;
            case QUERY_PROCESSING_METADATA_BY_ID:
                long id = ContentUris.parseId(uri);
                ProcessingMediaManager.ProcessingMedia media =
                        ProcessingMediaManager.getInstance().remove(id);
                // The id's temp path stays in mCacheMap, so openFile can still serve that file
                // until the id is evicted.
                int result = media != null ? 1 : 0;
                LogUtil.log(TAG, "delete processing media, id = " + id + ", media = " + media
                        + "   result = " + result
                        + "   ProcessingMediaManager.size = " +
                        ProcessingMediaManager.getInstance().getProcessingMediaMap().size() +
                        "   ProcessingMediaManager = " +
                        Arrays.toString(ProcessingMediaManager.getInstance().getProcessingMedia().toArray()));
                return result;
            default:
                // Any other Uri, including processing without an id, is rejected.
                throw new IllegalArgumentException("Unrecognized uri: " + uri);
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        LogUtil.log(TAG, "SpecialTypeProvider insert uri = " + uri);
        // Calls made from this app's own uid skip validateCallingPackage; all others must pass it.
        if (Binder.getCallingUid() != Process.myUid()) {
            validateCallingPackage();
        }
        switch (mUriMatcher.match(uri)) {
            case QUERY_PROCESSING_METADATA_BY_ID:
                // values must be non-null here; both keys are optional.
                String tempFilePath = values.getAsString("temp-file-path");
                String tempFileDesc = values.getAsString("temp-file-desc");
                LogUtil.log(TAG, "insert processing media, tempFilePath = " + tempFilePath);
                // A given path must resolve inside the external cache dir, because openFile later
                // opens whatever path mCacheMap holds for the id; a null path is allowed and
                // stored as null.
                if (tempFilePath != null && !isInExternalCacheDir(tempFilePath)) {
                    throw new IllegalArgumentException("Invalid temp-file-path: " + tempFilePath);
                }
                long id = ContentUris.parseId(uri);
                ProcessingMediaManager.ProcessingMedia pendingItem =
                        new ProcessingMediaManager.ProcessingMedia(id,
                                ProcessingMetadataQuery.ProgressStatus.INDETERMINATE);
                pendingItem.setTempFilePath(tempFilePath);
                if (!TextUtils.isEmpty(tempFileDesc)) {
                    pendingItem.setDesc(tempFileDesc);
                }
                // Putting an eleventh id evicts the least recently used one and queues deletion of
                // its cache and preview files.
                mCacheMap.put(id, tempFilePath);
                ProcessingMediaManager.getInstance().put(id, pendingItem);
                Uri willNotifyUri = notifyProcessingUri(id);
                LogUtil.log(TAG, "insert processing media, id = " + id
                        + "  processingUri = " + willNotifyUri);
                return willNotifyUri;
            default:
                throw new UnsupportedOperationException();
        }

    }

    @Override
    public int update(@NonNull Uri uri,
                      @Nullable ContentValues values,
                      @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        LogUtil.log(TAG, "openFile, uri = " + uri + ", mode = " + mode);
        validateCallingPackage();
        ParcelFileDescriptor fileDescriptor;
        switch (mUriMatcher.match(uri)) {
            case LOAD_BADGE_ICON:
                if (Log.isLoggable(TAG, Log.INFO)) {
                    LogUtil.i(TAG, "loading badge icon " + uri);
                }
                return loadIcon(uri, IconQuery.Type.BADGE);
            case LOAD_INTERACT_ICON:
                if (Log.isLoggable(TAG, Log.INFO)) {
                    LogUtil.i(TAG, "loading interact icon " + uri);
                }
                return loadIcon(uri, IconQuery.Type.INTERACT);
            case LOAD_DIALOG_ICON:
                if (Log.isLoggable(TAG, Log.INFO)) {
                    LogUtil.i(TAG, "loading dialog icon " + uri);
                }
                return loadIcon(uri, IconQuery.Type.DIALOG);
            case LOAD_SEARCH_ICON:
                if (Log.isLoggable(TAG, Log.INFO)) {
                    LogUtil.i(TAG, "loading search icon " + uri);
                }
                return loadIcon(uri, IconQuery.Type.SEARCH);
            case LOAD_EXTERNAL_EDITOR_ICON:
                return loadIcon(uri, IconQuery.Type.EDITOR);
            case QUERY_PROCESSING_METADATA_BY_ID:
                if (Log.isLoggable(TAG, Log.INFO)) {
                    LogUtil.i(TAG, "loading processing thumb: " + uri);
                }
                long id = ContentUris.parseId(uri);
                // mode is not applied here; loadProcessingTempThumb always opens read-only.
                fileDescriptor = loadProcessingTempThumb(id, mode);
                LogUtil.log(TAG, "open processing media, id = " + id + ", fileDescriptor = " + fileDescriptor);
                return fileDescriptor;
            case OPEN_FILTER_OUTPUT_FILE:
                final String fileName= uri.getLastPathSegment();
                if (fileName != null) {
                    try {
                        final long outputId = Long.parseLong(fileName);
                        String volume = uri.getQueryParameter("volume_name");
                        volume = volume != null ? volume : "external";
                        final Uri fileUri = MediaStore.Images.Media.getContentUri(volume, outputId);
                        LogUtil.d(TAG, "openFile: write only filter output file+++: " + fileUri);
                        // Opened through this app's resolver with the caller's mode, so reads and
                        // writes go through this app's MediaStore access.
                        fileDescriptor = getContext().getContentResolver().openFileDescriptor(fileUri, mode);
                        LogUtil.d(TAG, "openFile: write only filter output file---: " + fileDescriptor);
                        return fileDescriptor;
                    } catch (NumberFormatException e) {
                        throw new FileNotFoundException("OutputFile not file=" + uri);
                    }
                }
                throw new FileNotFoundException("OutputFile not file=" + uri);
            default:
                final String nowSegment = uri.getLastPathSegment();
                // Any Uri whose last segment starts with cache-, e.g. one ending in cache-42,
                // opens <external cache dir>/cache-42 with the requested mode.
                if (nowSegment != null && nowSegment.startsWith("cache-")) {
                    final File caheFile = new File(getContext().getExternalCacheDir(), nowSegment);
                    LogUtil.d(TAG, "openFile: read only cache+++: " + nowSegment);
                    final long startTime = SystemClock.elapsedRealtime();
                    fileDescriptor = ParcelFileDescriptor.open(caheFile, ParcelFileDescriptor.parseMode(mode));
                    LogUtil.d(TAG, "openFile: read only cache---: " + nowSegment + ", cost=" + (SystemClock.elapsedRealtime() - startTime));
                    if (fileDescriptor != null) {
                        return fileDescriptor;
                    }
                    throw new FileNotFoundException("Unrecognized format: " + uri);
                }
                throw new FileNotFoundException("OutputFile not file=" + uri);
        }
    }

    private Uri notifyProcessingUri(long mediaStoreId) {
        return MediaStore.Files.getContentUri("external", mediaStoreId);
    }

    /**
     * Both paths are canonicalized, resolving .. steps and symbolic links, and the trailing
     * separator keeps a sibling such as cache2 from matching cache; the cache dir itself does not
     * count. A missing context, missing cache dir or IOException gives false.
     */
    private boolean isInExternalCacheDir(@NonNull String path) {
        final Context context = getContext();
        final File cacheDir = context != null ? context.getExternalCacheDir() : null;
        if (cacheDir == null) {
            return false;
        }
        try {
            final String base = cacheDir.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private ParcelFileDescriptor loadProcessingThumb(long id, @NonNull String mode)
            throws FileNotFoundException {
        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(id))
                .build();
        return mContentResolver.openFileDescriptor(mediaUri, mode);
    }

    /**
     * Looks the path up in mCacheMap, not ProcessingMediaManager, so it still works after delete
     * and throws FileNotFoundException once the id is evicted or was inserted without a path;
     * media is only logged. The lookup also marks the id as recently used.
     */
    private ParcelFileDescriptor loadProcessingTempThumb(long id, @NonNull String mode)
            throws FileNotFoundException {
        ProcessingMediaManager.ProcessingMedia media = ProcessingMediaManager.getInstance().get(id);
        String tempFilePath = mCacheMap.get(id);
        LogUtil.d(TAG, "load processing temp thumb, media = " + media + ", tempFilePath = " + tempFilePath);
        if (tempFilePath == null) {
            throw new FileNotFoundException();
        }
        File temp = new File(tempFilePath);
        return ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Creates a pipe, writes the Bitmap into its write end and returns
     * the ParcelFileDescriptor for the read end of the pipe.
     */
    private ParcelFileDescriptor writeBitmapToFd(Bitmap bmp, Bitmap.CompressFormat format)
            throws FileNotFoundException {
        ParcelFileDescriptor readPipe, writePipe = null;
        OutputStream out = null;
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            readPipe = pipe[0];
            writePipe = pipe[1];
            out = new BufferedOutputStream(new FileOutputStream(writePipe.getFileDescriptor()));
            // PNG ignores the quality argument; compression finishes on this thread before the
            // read end is handed back.
            bmp.compress(format, 100, out);
            out.close();
        } catch (IOException e) {
            // IOException is rethrown as FileNotFoundException to fit the exception openFile
            // declares.
            throw new FileNotFoundException(e.getMessage());
        } finally {
            try {
                if (writePipe != null) {
                    // Closing the write end lets the reader see end of stream after the image
                    // bytes.
                    writePipe.close();
                }
            } catch (IOException ignored) { }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) { }
        }
        return readPipe;
    }

    /**
     * Renders the drawable id from icon/<id>/<type> as a size × size PNG, where size comes from
     * the type's dimension resource; DIALOG icons are recoloured to their alpha shape first.
     */
    private ParcelFileDescriptor loadIcon(Uri uri, IconQuery.Type type) throws FileNotFoundException {
        // For icon/123/badge the segments are icon, 123 and badge, so index 1 gives 123.
        int resourceId = Integer.parseInt(uri.getPathSegments().get(RESOURCE_ID_PATH_INDEX));
        Resources res = mContext.getResources();
        Drawable drawable = res.getDrawable(resourceId, mContext.getTheme());
        Bitmap bitmap;
        int dimensionId = type.getDimensionResourceId();
        int size = res.getDimensionPixelSize(dimensionId);
        // Layer and vector drawables have no backing bitmap and are rasterized first; any other
        // drawable must be a BitmapDrawable or the cast throws ClassCastException.
        if ((drawable instanceof LayerDrawable) || (drawable instanceof VectorDrawable)) {
            bitmap = BitmapUtils.drawableToBitmap(drawable);
            // Scales to a square without filtering, so a non-square source is stretched.
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        } else {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        }

        if (type == IconQuery.Type.DIALOG) {
            // Blank copy with the same size and config; through the matrix below a pixel of any
            // colour at alpha 128 becomes black at alpha 128, giving a one-colour silhouette.
            Bitmap whiteBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    bitmap.getConfig());
            Canvas canvas = new Canvas(whiteBitmap);
            Paint paint = new Paint();
            // 颜色矩阵将 RGB 置为 0，仅保留透明度
            ColorMatrix whiteColorMatrix = new ColorMatrix(new float[] {
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 1, 0
            });
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(whiteColorMatrix);
            paint.setColorFilter(filter);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bitmap = whiteBitmap;
            return writeBitmapToFd(bitmap, Bitmap.CompressFormat.PNG);
        }
        return writeBitmapToFd(bitmap, Bitmap.CompressFormat.PNG);
    }

    private void validateCallingPackage() {
        // getCallingPackage names the app making the current request; any refusal by
        // isTrustedApplication throws a SecurityException with no message and ends the request.
        String callingPackage = getCallingPackage();
        if (!mTrustedPartners.isTrustedApplication(callingPackage)) {
            throw new SecurityException();
        }
    }
}
