/*
 * Keeps camera settings in six groups, each an in-memory ConcurrentHashMap in front of an Android
 * SharedPreferences file. Reads look in memory first and fall back to the file. setValue only
 * changes memory, setPersistValue writes to the file at once through MyEditor, and the cache
 * methods later copy listed memory values to disk. Local, video and professional data are kept per
 * camera, under the first front or first back camera id. setLocalId picks that camera and opens
 * its files; persistent writes made before it wait in a temporary map that it then replays. File
 * names also depend on the widget id and on whether the launching intent was an image or video
 * capture request.
 */
package com.taltato.common.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import com.taltato.common.preference.SettingKeys;
import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.ProductConfig;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataDepot {
    /**
     * Group ids taken by the value methods; with any other number setValue stores nothing and
     * getValue and getPersistValue return the default.
     */
    public static final int GROUP_GLOBAL = 0;
    public static final int GROUP_LOCAL = 1;
    public static final int GROUP_VIDEO = 2;
    public static final int GROUP_PROFESSION = 3;
    public static final int GROUP_MODE_SORT = 4;
    public static final int GROUP_SHARED = 5;

    private static final String TAG = "DataDepot";
    private static final String GLOBAL_PREFERENCES = "_global_preferences";
    private static final String LOCAL_PREFERENCES = "_local_preferences_";
    private static final String LOCAL_PREFERENCES_VIDEO = "_local_preferences_video_";
    private static final String PROFESSIONAL_PREFERENCES = "_professional_preferences_";
    private static final String SHARED_PREFERENCES = "_shared_preferences";
    /**
     * Stays in mCameraId until setLocalId runs; setPersistValue checks for it to send writes to
     * the temporary maps.
     */
    private static final int INVALID_VALUE_CAMERA_ID = -1;
    private static final String CAMERA_PKG_NAME = "com.taltato.camera";

    private Context mContext;
    private int mCameraId = INVALID_VALUE_CAMERA_ID;

    private ConcurrentHashMap<String, String> mGlobalMap;// multi thread map
    /**
     * Per-camera maps keyed by the first front or first back camera id as a decimal string, never
     * by a secondary camera id.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> mLocalMaps;// multi thread map
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> mVideoMaps;// multi thread map
    /**
     * Null unless professional mode was supported at construction; later null checks on it decide
     * whether the professional file and editor are used.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> mProfessionalMaps = null;// multi thread map

    /**
     * The same object as the mLocalMaps entry for the current camera id, so writes here also
     * appear in that per-camera map.
     */
    private ConcurrentHashMap<String, String> mCurrentLocalMap;// cur local map
    private ConcurrentHashMap<String, String> mCurrentVideoMap;// cur video map
    private ConcurrentHashMap<String, String> mCurrentProfessionalMap = null;// cur professional map
    private ConcurrentHashMap<String, String> mModeSortMap;

    private ConcurrentHashMap<String, String> mSharedMap; // shared map
    /**
     * Created together with mTempKeyGroupMap by setPersistValue while no camera id is set, and
     * dropped by setLocalId; a key written twice keeps only its last value and group.
     */
    private ConcurrentHashMap<String, String> mTempKeyValueMap;

    private SharedPreferences mPrefGlobal;
    private SharedPreferences mPrefShared;
    private SharedPreferences mPrefLocal = null;
    private SharedPreferences mPrefVideo = null;
    private SharedPreferences mPrefProfessional = null;
    private SharedPreferences mPrefModeSort;

    private ConcurrentHashMap<String, Integer> mTempKeyGroupMap;// save key's group;

    /**
     * Holds editors bound to the files that were open when it was built, so setLocalId builds a
     * new one each time it opens other local and video files.
     */
    private MyEditor mEditor;

    private String mWidgetID = null;//Flag to record widget options
    private boolean mThirdParty = false; //record if is third part request

    public DataDepot(Context context, Intent intent) {
        mContext = context;
        mGlobalMap = new ConcurrentHashMap<>();
        mVideoMaps = new ConcurrentHashMap<>();
        mLocalMaps = new ConcurrentHashMap<>();
        mModeSortMap = new ConcurrentHashMap<>();
        mSharedMap = new ConcurrentHashMap<>();

        if (ProductConfig.isSupportProfessional) {
            mProfessionalMaps = new ConcurrentHashMap<>();
        }

        // Both values go into every preference file name, so the same camera keeps separate files
        // per widget and for capture requests from other apps.
        mWidgetID = intent.getStringExtra("android.intent.extras.CAMERA_FLAG_WIDGET");
        mThirdParty = MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
                || MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction());

        // mCameraId is still -1 here, which does not matter because the global and shared names
        // leave the camera id out.
        mPrefGlobal = mContext.getSharedPreferences(generatePrefName(GROUP_GLOBAL, String.valueOf(mCameraId), mWidgetID), Context.MODE_PRIVATE);
        mPrefShared = mContext.getSharedPreferences(generatePrefName(GROUP_SHARED, String.valueOf(mCameraId), mWidgetID), Context.MODE_PRIVATE);
    }

    /**
     * The first argument selects the group, not a camera. For example, GROUP_LOCAL with "0",
     * widget "w1" and a third-party intent gives
     * "com.taltato.camera_local_preferences_0_w1_third". GROUP_GLOBAL with no widget gives
     * "com.taltato.camera_global_preferences". Shared ignores the widget id, and global and shared
     * ignore the camera id.
     */
    private String generatePrefName(int cameraId, String formatCameraId, String widgetID){
        String name = "";
        StringBuilder builder = new StringBuilder();
        builder.append(CAMERA_PKG_NAME);
        switch (cameraId){
            case GROUP_GLOBAL:
                builder.append(GLOBAL_PREFERENCES);
                if (widgetID != null) builder.append("_").append(widgetID);
                break;
            case GROUP_SHARED:
                builder.append(SHARED_PREFERENCES);
                break;
            case GROUP_LOCAL:
                builder.append(LOCAL_PREFERENCES).append(formatCameraId);
                if (widgetID != null) builder.append("_").append(widgetID);
                break;
            case GROUP_VIDEO:
                builder.append(LOCAL_PREFERENCES_VIDEO).append(formatCameraId);
                if (widgetID != null) builder.append("_").append(widgetID);
                break;
            case GROUP_PROFESSION:
                builder.append(PROFESSIONAL_PREFERENCES).append(formatCameraId);
                if (widgetID != null) builder.append("_").append(widgetID);
                break;
        }
        // Added for every group, shared included, so image or video capture requests read and
        // write their own files.
        if (mThirdParty) builder.append("_third");
        name = builder.toString();
        return name;
    }

    /**
     * Keeps the current widget id, third-party flag and global file, as no intent is given.
     */
    public void setLocalId(int id) {
        setLocalId(null, id);
    }

    public void setLocalId(Intent intent, int id) {
        mCameraId = id;
        LogUtil.d(TAG, "[setLocalId], cameraId = " + id);
        if (intent != null) {
            mWidgetID = intent.getStringExtra("android.intent.extras.CAMERA_FLAG_WIDGET");
            mThirdParty =  MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
                    || MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction());
            // The global file name depends on the widget id and third-party flag just read, so it
            // is reopened under the new name.
            String name = generatePrefName(GROUP_GLOBAL, String.valueOf(mCameraId), mWidgetID);
            mPrefGlobal = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
        // NOTE: slave sp only is built by master id
        if (Utils.isFrontCamera(id)) {
            // For example, if camera 3 is a front camera and the first front camera is 1, camera 3
            // uses the maps and files for "1".
            createCurrentDataDepot(Utils.getFirstFrontCameraId());
        } else {
            createCurrentDataDepot(Utils.getFirstBackCameraId());
        }

        // Must come after createCurrentDataDepot, because MyEditor takes its editors from the
        // files that call has just opened.
        mEditor = new MyEditor();

        // reprocess temp map
        if (mTempKeyValueMap != null) {
            Set<Map.Entry<String, String>> set = mTempKeyValueMap.entrySet();
            for (Map.Entry<String, String> entry : set) {
                String key = entry.getKey();
                String value = entry.getValue();
                Integer group = mTempKeyGroupMap.get(key);
                if (group != null) {// found key's group
                    // mCameraId is set by now, so this goes to the editor and does not land back
                    // in the temporary map.
                    setPersistValue(key, value, group);
                    LogUtil.w(TAG, "[setLocalId], recover temp map data. key = " + key + ", value = " + value + ", group = " + group);
                }
            }
            // Dropped only after the loop, so the replay does not change the map it is iterating.
            mTempKeyValueMap = null;
            mTempKeyGroupMap = null;
        }
    }

    /**
     * Returns the local file of the matching first front or back camera under the current widget
     * and third-party flags, without changing which camera is current.
     */
    public SharedPreferences getLocalSp(int cameraId) {
        LogUtil.d(TAG, "[getLocalSp], cameraId = " + cameraId);
        //NOTE: slave sp only is built by master id
        String cameraIdString = "";
        if (Utils.isFrontCamera(cameraId)) {
           cameraIdString = String.valueOf(Utils.getFirstFrontCameraId());
        } else {
            cameraIdString = String.valueOf(Utils.getFirstBackCameraId());
        }
        String name = generatePrefName(GROUP_LOCAL, cameraIdString, mWidgetID);
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getGlobalSp(int cameraId) {
        LogUtil.d(TAG, "[getGlobalSp], cameraId = " + cameraId);
        //NOTE: slave sp only is built by master id
        String cameraIdString = "";
        if (Utils.isFrontCamera(cameraId)) {
            cameraIdString = String.valueOf(Utils.getFirstFrontCameraId());
        } else {
            cameraIdString = String.valueOf(Utils.getFirstBackCameraId());
        }
        // The global name ignores the camera id, so this returns the same file for any camera.
        String name = generatePrefName(GROUP_GLOBAL, cameraIdString, mWidgetID);
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getGlobalSp(String widgetId){
        LogUtil.d(TAG, "[getGlobalSp], widgetId = " + widgetId);
        // The third-party suffix from the current state still applies; only the widget id comes
        // from the argument.
        String name = generatePrefName(GROUP_GLOBAL, null, widgetId);
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Switches the current local, video and professional maps and files to the given camera id,
     * creating empty maps for an id seen for the first time.
     */
    private void createCurrentDataDepot(int id) {
        LogUtil.d(TAG, "[createCurrentDataDepot], cameraId = " + id);

        final String cameraId = String.valueOf(id);

        // create local map and sp
        if (mCurrentLocalMap != null) {
            // This empties the previous camera's entry in mLocalMaps too, since it is the same
            // object, so its unsaved local values are lost; video and professional maps keep
            // theirs.
            mCurrentLocalMap.clear();
        }
        mCurrentLocalMap = mLocalMaps.get(cameraId);
        if (mCurrentLocalMap == null) {
            mCurrentLocalMap = new ConcurrentHashMap<>();
            mLocalMaps.put(cameraId, mCurrentLocalMap);
        }
        String name = generatePrefName(GROUP_LOCAL, cameraId, mWidgetID);
        mPrefLocal = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);

        // create video map and sp
        mCurrentVideoMap = mVideoMaps.get(cameraId);
        if (mCurrentVideoMap == null) {
            mCurrentVideoMap = new ConcurrentHashMap<>();
            mVideoMaps.put(cameraId, mCurrentVideoMap);
        }
        String videoName = generatePrefName(GROUP_VIDEO, cameraId, mWidgetID);
        mPrefVideo = mContext.getSharedPreferences(videoName, Context.MODE_PRIVATE);

        // create professional map and sp
        if (mProfessionalMaps != null) {
            mCurrentProfessionalMap = mProfessionalMaps.get(cameraId);
            if (mCurrentProfessionalMap == null) {
                mCurrentProfessionalMap = new ConcurrentHashMap<>();
                mProfessionalMaps.put(cameraId, mCurrentProfessionalMap);
            }
            String professionalName = generatePrefName(GROUP_PROFESSION, cameraId, mWidgetID);
            mPrefProfessional = mContext.getSharedPreferences(professionalName, Context.MODE_PRIVATE);
        }

        // Named from the package name and not through generatePrefName, so widget and third-party
        // flags do not change it.
        mPrefModeSort = mContext.getSharedPreferences(mContext.getPackageName() + "_mode_sort", Context.MODE_PRIVATE);
    }

    /**
     * Changes memory only; the value reaches disk later through the cache methods or through
     * setPersistValue.
     */
    public boolean setValue(String key, String value, int group) {
        // ConcurrentHashMap rejects null keys and values, so these are turned away with false
        // before any put.
        if (key == null || value == null) {
            LogUtil.e(TAG, "[setValue], key = " + key + ", value = " + value);
            return false;
        }
        switch (group) {
            case GROUP_GLOBAL:
                mGlobalMap.put(key, value);
                break;
            case GROUP_LOCAL:
                // Before setLocalId there is no current local or video map, so the value is
                // dropped while the method still returns true.
                if (mCurrentLocalMap != null) {
                    mCurrentLocalMap.put(key, value);
                }
                break;
            case GROUP_VIDEO:
                if (mCurrentVideoMap != null) {
                    mCurrentVideoMap.put(key, value);
                }
                break;
            case GROUP_PROFESSION:
                mCurrentProfessionalMap.put(key, value);
                break;
            case GROUP_MODE_SORT:
                mModeSortMap.put(key, value);
                break;
            case GROUP_SHARED:
                mSharedMap.put(key, value);
                break;
        }
        return true;
    }

    /**
     * Returns the memory value if present, otherwise the stored file value, otherwise defValue.
     */
    public String getValue(String key, String defValue, int group) {
        if (mContext == null) {
            LogUtil.i(TAG, "getValue: context==null");
            return getPersistValue(key, defValue, group);
        }
        String value = null;
        switch (group) {
            case GROUP_GLOBAL:
                if (mGlobalMap != null) {
                    value = mGlobalMap.get(key);
                }
                break;
            case GROUP_LOCAL:
                if (mCurrentLocalMap != null) {
                    value = mCurrentLocalMap.get(key);
                }
                break;
            case GROUP_VIDEO:
                if (mCurrentVideoMap != null) {
                    value = mCurrentVideoMap.get(key);
                }
                break;
            case GROUP_PROFESSION:
                if (mCurrentProfessionalMap != null) {
                    value = mCurrentProfessionalMap.get(key);
                }
                break;
            case GROUP_MODE_SORT:
                if (mModeSortMap != null){
                    value = mModeSortMap.get(key);
                }
                break;
            case GROUP_SHARED:
                if (mSharedMap != null){
                    value = mSharedMap.get(key);
                }
                break;
            default:
                value = defValue;
                break;
        }
        // A value in memory always wins over the file, even when the two differ.
        if (value == null) {
            value = getPersistValue(key, defValue, group);
        }
        return value;
    }

    /**
     * Leaves the in-memory maps alone, so a value already held in memory for the key is still what
     * getValue returns.
     */
    public void setPersistValue(String key, String value, int group) {
        if (mCameraId == INVALID_VALUE_CAMERA_ID) {
            LogUtil.w(TAG, "[setPersistValue], cur camera id is -1, Maybe method [setLocalId] has not been called yet. Use temp map record it...");
            if (mTempKeyValueMap == null) {
                mTempKeyValueMap = new ConcurrentHashMap<>();
                mTempKeyGroupMap = new ConcurrentHashMap<>();
            }
            // ConcurrentHashMap rejects nulls, so a null key or value here throws
            // NullPointerException.
            mTempKeyValueMap.put(key, value);
            mTempKeyGroupMap.put(key, group);
            return;
        }

        if (mEditor == null) {
            mEditor = new MyEditor();
        }
        mEditor.putString(key, value, group);
    }

    /**
     * Reads the file directly, skipping memory.
     */
    public String getPersistValue(String key, String defValue, int group) {
        String value = null;
        switch (group) {
            case GROUP_GLOBAL:
                value = mPrefGlobal.getString(key, defValue);
                break;
            case GROUP_LOCAL:
                // mPrefLocal, mPrefVideo and mPrefProfessional are opened by setLocalId, so these
                // groups need it to have run first.
                value = mPrefLocal.getString(key, defValue);
                break;
            case GROUP_VIDEO:
                value = mPrefVideo.getString(key, defValue);
                break;
            case GROUP_PROFESSION:
                value = mPrefProfessional.getString(key, defValue);
                break;
            case GROUP_MODE_SORT:
                value = mPrefModeSort.getString(key, defValue);
                break;
            case GROUP_SHARED:
                value = mPrefShared.getString(key, defValue);
                break;
            default:
                value = defValue;
                break;
        }
        return value;
    }

    /**
     * Groups one editor per file; its field initializers run before the constructor body and read
     * the outer class's files at that moment.
     */
    public class MyEditor {
        private SharedPreferences.Editor mEditorGlobal = mPrefGlobal.edit();
        private SharedPreferences.Editor mEditorShared = mPrefShared.edit();
        private SharedPreferences.Editor mEditorLocal = mPrefLocal.edit();
        private SharedPreferences.Editor mEditorVideo = mPrefVideo.edit();
        private SharedPreferences.Editor mEditorProfessional;

        MyEditor() {
            if (mProfessionalMaps != null) {
                mEditorProfessional = mPrefProfessional.edit();
            }
        }

        /**
         * Writes out whatever clear or remove staged; mode sort is not covered.
         */
        public void apply() {
            mEditorGlobal.apply();
            mEditorShared.apply();
            mEditorLocal.apply();
            mEditorVideo.apply();
            if (mEditorProfessional != null) {
                mEditorProfessional.apply();
            }
        }

        /**
         * Only stages the clearing; nothing changes on disk until apply is called.
         */
        public MyEditor clear() {
            mEditorGlobal.clear();
            mEditorShared.clear();
            mEditorLocal.clear();
            mEditorVideo.clear();
            if (mEditorProfessional != null) {
                mEditorProfessional.clear();
            }

            return this;
        }

        /**
         * Removes the key from every group file at once, since the key's group is not known here.
         */
        public MyEditor remove(String key) {
            mEditorGlobal.remove(key);
            mEditorShared.remove(key);
            mEditorLocal.remove(key);
            mEditorVideo.remove(key);
            if (mEditorProfessional != null) {
                mEditorProfessional.remove(key);
            }

            return this;
        }

        /**
         * Each call applies its own change at once, so apply is not needed afterwards.
         */
        MyEditor putString(String key, String value, int which) {
            switch (which) {
                case GROUP_GLOBAL:
                    mEditorGlobal.putString(key, value);
                    mEditorGlobal.apply();
                    break;
                case GROUP_LOCAL:
                    mEditorLocal.putString(key, value);
                    mEditorLocal.apply();
                    break;
                case GROUP_VIDEO:
                    mEditorVideo.putString(key, value);
                    mEditorVideo.apply();
                    break;
                case GROUP_PROFESSION:
                    mEditorProfessional.putString(key, value);
                    mEditorProfessional.apply();
                    break;
                case GROUP_MODE_SORT:
                    // Takes a fresh editor each time because MyEditor keeps none for mode sort.
                    mPrefModeSort.edit().putString(key,value).apply();
                    break;
                case GROUP_SHARED:
                    // Falls through to default, which only breaks.
                    mEditorShared.putString(key, value).apply();
                default:
                    break;
            }

            return this;
        }
    }

    /**
     * Writes all shared values, but only the keys listed in SettingKeys for the global, local,
     * video and professional groups; mode sort is saved separately.
     */
    public void cachePrefValueToDisk() {
        cacheSharedPrefToDisk();
        cachePrefValueToDisk(mGlobalMap, mPrefGlobal, SettingKeys.PERSIST_GLOBAL_PREF_KEYS);
        cacheLocalPrefValueToDisk(mLocalMaps, GROUP_LOCAL, SettingKeys.PERSIST_LOCAL_PREF_KEYS);
        cacheLocalPrefValueToDisk(mVideoMaps, GROUP_VIDEO, SettingKeys.PERSIST_LOCAL_VIDEO_PREF_KEYS);
        if (mProfessionalMaps != null) {
            cacheLocalPrefValueToDisk(mProfessionalMaps, GROUP_PROFESSION, SettingKeys.PERSIST_PROFESSIONAL_PREF_KEYS);
        }
    }

    public void cacheModeSortPrefToDisk(){
        SharedPreferences.Editor editor = mPrefModeSort.edit();
        // Writes every key in memory; keys only on disk are left as they are.
        for (String key : mModeSortMap.keySet()) {
            String data = mModeSortMap.get(key);
            if (data != null) {
                editor.putString(key, data);
            }
        }
        editor.apply();
    }

    public void cacheSharedPrefToDisk(){
        SharedPreferences.Editor editor = mPrefShared.edit();
        ConcurrentHashMap<String, String> map = mSharedMap;
        for (String key : map.keySet()) {
            String data = map.get(key);
            if (data != null) {
                editor.putString(key, data);
            }
        }
        editor.apply();
    }

    /**
     * Empties both memory and the mode sort file; apply writes the cleared file in the background.
     */
    public void resetModeSortPref() {
        SharedPreferences.Editor editor = mPrefModeSort.edit();
        mModeSortMap.clear();
        editor.clear();
        editor.apply();
    }

    /**
     * Only listed keys that have a memory value are written, so a listed key missing from memory
     * keeps its old value on disk.
     */
    private void cachePrefValueToDisk(ConcurrentHashMap<String, String> map, SharedPreferences mPref, String... keysValues) {
        if (keysValues != null && keysValues.length > 0) {
            SharedPreferences.Editor editor = mPref.edit();
            for (String key : keysValues) {
                String data = map.get(key);
                if (data != null) {
                    editor.putString(key, data);
                }
            }
            editor.apply();
        }
    }

    /**
     * The parameter named cameraId is the group; the camera ids are the outer map's keys. For
     * example, with local maps for "0" and "1", this writes to the files ending in
     * local_preferences_0 and local_preferences_1 plus any widget or third-party suffix.
     */
    private void cacheLocalPrefValueToDisk(ConcurrentHashMap<String, ConcurrentHashMap<String, String>> maps, int cameraId, String... keysValues) {
        if (keysValues != null && keysValues.length > 0) {

            Set<String> keys = maps.keySet();
            for (String key : keys) {
                String name = generatePrefName(cameraId, key, mWidgetID);
                SharedPreferences mPref = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = mPref.edit();
                ConcurrentHashMap<String, String> map = maps.get(key);
                for (String keyVal : keysValues) {
                    String data = map.get(keyVal);
                    if (data != null) {
                        editor.putString(keyVal, data);
                    }
                }
                editor.apply();
            }
        }
    }

    /**
     * Uses commit so each file is cleared before the next step, logging any failure. It changes
     * the current camera to reach each camera's files and leaves the depot on the first front
     * camera.
     */
    public void clearAllPersistData() {
        if (!mPrefGlobal.edit().clear().commit()) {
            LogUtil.e(TAG, "[clearAllPersistData], clear global sp fail");
        }
        if (!mPrefShared.edit().clear().commit()) {
            LogUtil.e(TAG, "[clearAllPersistData], clear shared sp fail");
        }
        // back id local
        setLocalId(CameraDeviceInfoManager.getInstance().getFirstBackCameraId());
        if (!mPrefLocal.edit().clear().commit()) {
            LogUtil.e(TAG, "[clearAllPersistData], clear back id local sp fail");
        }
        if (!mPrefVideo.edit().clear().commit()) {
            LogUtil.e(TAG, "[clearAllPersistData], clear back id local video sp fail");
        }
        if (ProductConfig.isSupportProfessional) {
            if (!mPrefProfessional.edit().clear().commit()) {
                LogUtil.e(TAG, "[clearAllPersistData], clear back id professional sp fail");
            }
        }
        // front id local
        setLocalId(CameraDeviceInfoManager.getInstance().getFirstFrontCameraId());
        if (!mPrefLocal.edit().clear().commit()) {
            LogUtil.e(TAG, "[clearAllPersistData], clear front id local sp fail");
        }
        if (!mPrefVideo.edit().clear().commit()) {
            LogUtil.e(TAG, "[clearAllPersistData], clear front id local video sp fail");
        }
        if (ProductConfig.isSupportProfessional) {
            if (!mPrefProfessional.edit().clear().commit()) {
                LogUtil.e(TAG, "[clearAllPersistData], clear front id professional sp fail");
            }
        }
    }

    /**
     * Empties global, local, video and professional memory, but not the mode sort or shared maps.
     */
    public void clearAllMemoryData() {
        mGlobalMap.clear();
        mCurrentLocalMap.clear();
        mCurrentVideoMap.clear();
        mLocalMaps.clear();
        mVideoMaps.clear();
        String masterId = String.valueOf(Utils.isFrontCamera(mCameraId)
                ? Utils.getFirstFrontCameraId() : Utils.getFirstBackCameraId());
        // Puts the now empty current maps back under the current camera id, so later setValue
        // calls are still found by the cache methods.
        mLocalMaps.put(masterId, mCurrentLocalMap);
        mVideoMaps.put(masterId, mCurrentVideoMap);
        if (mProfessionalMaps != null) {
            mCurrentProfessionalMap.clear();
            mProfessionalMaps.clear();
        }
    }

    /**
     * After this the per-camera and current maps are null, so the depot needs setLocalId again
     * before local, video or professional use.
     */
    public void release() {
        clearAllMemoryData();
        mCurrentVideoMap = null;
        mCurrentLocalMap = null;
        mCurrentProfessionalMap = null;
        mLocalMaps = null;
        mVideoMaps = null;
        mProfessionalMaps = null;
    }

    /**
     * Returns the live map, so changes made by the caller change this depot's state.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, String>> getLocalMaps() {
        return mLocalMaps;
    }

    public ConcurrentHashMap<String, String> getGlobalMap() {
        return mGlobalMap;
    }

    public SharedPreferences getPrefShared() {
        return mPrefShared;
    }
}
