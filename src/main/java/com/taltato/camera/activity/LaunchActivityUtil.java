/*
 * Builds and fires intents that hand captured media to other apps: a gallery review, a video
 * player, a fixed video editor, an image picker and a document request. The gallery intent picks a
 * target package from ProductConfig flags. In secure mode it also attaches the IDs of media kept
 * by StorageContext, and parseSecureUris pairs those same IDs with their video flags.
 */
package com.taltato.camera.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;

import com.taltato.cameracore.context.storage.StorageContext;
import com.taltato.common.utils.IntentUtils;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.ArrayList;

public class LaunchActivityUtil {

    private static final String TAG = "LaunchActivityUtil";

    static final String ACTION_HIGH_TEMPERATURE = "com.tn.camera.action.STOP";
    static final String CMD_OPEN_CAMERA = "com.android.intent.aciton.Open_Camera";
    protected static final String CMD_CLOSE_CAMERA = "com.android.intent.aciton.Close_Camera";
    static final String CMD_CLOSE_TORCH = "com.android.intent.aciton.CLOSE_TORCH";

    private static final String ACTION_DELETE_PICTURE = "com.android.gallery3d.action.DELETE_PICTURE";

    /**
     * Constructs an explicit Intent to launch an image gallery, displaying the
     * specified image.
     */
    public static Intent loadGalleryIntent(Activity activity, Uri uri, String mimeType,
                                           boolean requireSecure, StorageContext storageContext,
                                           boolean fromMenu) {
        // Target package is chosen in a fixed priority order: the preferred gallery first, then
        // the three known gallery flags; the first flag that is set wins.
        String pkgName = null;
        Intent intent = new Intent("com.android.camera.action.REVIEW");
        intent.putExtra("brightness",
                    CameraActivity.CUSTOM_DEFAULT_BRIGHTNESS);
        if (ProductConfig.isPrefGalleryExist) {
            pkgName = ProductConfig.sPrefGallery;
        } else if (ProductConfig.isGooglePhotosExist) {
            pkgName = "com.google.android.apps.photos";
        } else if(ProductConfig.isGooglePhotosGoExist) {
            pkgName = "com.google.android.apps.photosgo";
        } else if(ProductConfig.isNothingGalleryExist) {
            pkgName = "com.taltato.gallery";
        }

        // If no flag is set, the intent keeps no package, so any app that handles the REVIEW
        // action can resolve it.
        if (pkgName != null) {
            intent.setPackage(pkgName);
        }
        LogUtil.i(TAG, "loadGalleryIntent " + pkgName + ",mime:" + mimeType + ",uri:" + uri);
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("action_from_camera", true);
        intent.putExtra("isCamera", true);

        // Secure launch: NO_HISTORY keeps the gallery out of the back stack, and StorageContext is
        // told not to clear its secure data before the IDs are read below.
        if (requireSecure) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            storageContext.setClearSecureData(false);
            // Media IDs are attached only for the three named gallery flags; when only the
            // preferred gallery is set, the intent gets the NO_HISTORY flag and nothing else.
            if (ProductConfig.isNothingGalleryExist || ProductConfig.isGooglePhotosExist
                    || ProductConfig.isGooglePhotosGoExist) {
                ArrayList<Integer> mediaIds = storageContext.getSecureMediaItems();
                int length = mediaIds.size();
                if (ProductConfig.isNothingGalleryExist) {
                    // This gallery receives the IDs as strings, so a stored ID 42 is sent as "42".
                    String[] sUriList = new String[length];
                    for (int i = 0; i < length; i++) {
                        sUriList[i] = String.valueOf(mediaIds.get(i));
                    }
                    intent.putExtra("com.taltato.gallery.api.secure_mode", true);
                    intent.putExtra("com.taltato.gallery.api.secure_mode_ids", sUriList);
                }
                // Not exclusive with the branch above: if both flags are set, both sets of
                // secure-mode extras are added to the same intent.
                if (ProductConfig.isGooglePhotosExist || ProductConfig.isGooglePhotosGoExist) {
                    long[] mediaArray = new long[length];
                    for (int i = 0; i < length; i++) {
                        // The same IDs are widened to long for this receiver, so 42 becomes 42L.
                        mediaArray[i] = (long) mediaIds.get(i).intValue();
                    }
                    intent.putExtra("com.google.android.apps.photos.api.secure_mode_ids", mediaArray);
                    intent.putExtra("com.google.android.apps.photos.api.secure_mode", true);
                }
            }
        }
        return intent;
    }

    public static final String SECURE_CAMERA_EXTRA = "secure_camera";
    public static final String ACTION_IMAGE_CAPTURE_SECURE =
            "android.media.action.IMAGE_CAPTURE_SECURE";
    public static final String INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE =
            "android.media.action.STILL_IMAGE_CAMERA_SECURE";

    /**
     * Builds one "id+flag" string for each secure media item, walking the IDs by index and reading
     * the video flag at the same index. For example, ID 17 with flag 1 gives "17+true", and any
     * flag other than 1 gives "17+false". The video list must be at least as long as the ID list.
     */
    public static ArrayList<String> parseSecureUris(StorageContext context) {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<Integer> res1 = context.getSecureMediaItems();
        ArrayList<Integer> res2 =  context.getSecureMediaItemsIsVideo();
        for (int i = 0; i< res1.size(); i++) {
            if (1 == res2.get(i)) {
                list.add(res1.get(i) + "+true");
            } else {
                list.add(res1.get(i) + "+false");
            }
        }
        return list;
    }

    public static final int LAUNCH_GALLERY = 1;
    public static final int LAUNCH_VIDEO_PLAYER = 2;

    /**
     * Implicit view intent with no package, so the system picks whichever app handles the MIME
     * type.
     */
    public static Intent loadVideoPlayerIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        return intent;
    }

    /**
     * Constructs an explicit Intent for the video editor.
     */
    public static Intent loadVideoEditorIntent(Uri uri) {
        // Explicit component intent for the video editor; it has no MIME type, only the data URI.
        Intent videoEditorIntent = new Intent();
        videoEditorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        videoEditorIntent.setComponent(new ComponentName("com.android.videoeditor",
                "com.android.videoeditor.activity.EditorMainActivity"));
        videoEditorIntent.setData(uri);
        return videoEditorIntent;
    }

    public static void startRequestDocumentUrl(Activity activity, Intent intent) {
        // The result comes back to the activity's onActivityResult under REQUESTCODE_SDCARD_CHECK.
        activity.startActivityForResult(intent, IntentUtils.REQUESTCODE_SDCARD_CHECK);
    }

    /**
     * Unlike the other helpers, this is an instance method, so callers need a LaunchActivityUtil
     * object; the pick result returns under REQUESTCODE_IMAGE_PICK.
     */
    public void launchImagePicker(Activity context) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ActivityCompat.startActivityForResult(context, intent, IntentUtils.REQUESTCODE_IMAGE_PICK, null);
    }
}
