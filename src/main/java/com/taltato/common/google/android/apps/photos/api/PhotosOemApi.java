package com.taltato.common.google.android.apps.photos.api;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.taltato.common.R;

/** URIs of the special-type provider that a gallery queries: content://&lt;authority&gt;/type/&lt;id&gt;, data/&lt;type&gt;, processing/&lt;id&gt;. */
public final class PhotosOemApi {

    private static final String PATH_PROCESSING = "processing";

    private PhotosOemApi() {
    }

    public static String getAuthority(Context context) {
        return context.getString(R.string.provider_authority);
    }

    /** The MediaStore id of a type/&lt;id&gt; URI. */
    public static long getMediaStoreIdFromQueryTypeUri(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** The special type id of a data/&lt;type&gt; URI. */
    public static String getSpecialTypeIdFromQueryDataUri(Uri uri) {
        return uri.getLastPathSegment();
    }

    public static Uri getQueryProcessingUri(Context context, long mediaStoreId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getAuthority(context))
                .appendPath(PATH_PROCESSING)
                .appendPath(String.valueOf(mediaStoreId))
                .build();
    }
}
