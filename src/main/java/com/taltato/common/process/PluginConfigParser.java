/*
 * Loads per-camera effect tuning parameters from XML once and serves them by camera index. init
 * creates one pull parser and, for each of the five sensor-info paths, reads a sensor name and
 * picks a config file: a sensor-specific XML in the vendor config folder, else the vendor default
 * XML, else the default XML packaged in the app assets. It parses that file into a fresh
 * PluginDepot.PluginEffectParameter stored in a map keyed by the path's index. Parsing dispatches
 * on section start tags to one reader per section; every reader drives the single parser field, so
 * parses run strictly one after another. The getters read that map, so init must run before them,
 * and they return fixed fallbacks for an index at or past the number of sensor paths.
 */
package com.taltato.common.process;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Xml;

import com.taltato.common.utils.LogUtil;
import com.taltato.common.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class used to parse the plugin config file.
 *
 */

public class PluginConfigParser {
    private static final String TAG = "PluginConfigParser";

    /**
     * Each sysfs file's first line starts with a sensor name followed by a space; readSensorName
     * keeps the text before that space.
     */
    private static final String BACK_CAMERA_0_INFO = "/sys/devices/platform/product-device-info/info_main_camera";
    private static final String BACK_CAMERA_2_INFO = "/sys/devices/platform/product-device-info/info_main2_camera";
    private static final String BACK_CAMERA_3_INFO = "/sys/devices/platform/product-device-info/info_main3_camera";
    private static final String BACK_CAMERA_4_INFO = "/sys/devices/platform/product-device-info/info_main4_camera";
    private static final String FRONT_CAMERA_INFO = "/sys/devices/platform/product-device-info/info_sub_camera";

    public static final boolean isLocalTuning = SystemProperties.getBoolean("com.taltato.camera.local.tuning", false);

    /**
     * Sensor-specific files and the vendor default are looked up here by absolute path; the assets
     * folder below is relative to the app's assets and is only the last fallback.
     */
    private static final String FOLDER_VENDOR_ETC_CONFIG = "/vendor/etc/camera/";
    private static final String FOLDER_CONFIG_ASSERTS = "config/pluginParamOf3rd/";
    private static final String DEFAULT_XML = "default_3rd.xml";

    /**
     * A sensor file path is this folder, then this prefix, then the lowercased sensor name, then
     * ".xml"; a sensor named ABC gives /vendor/etc/camera/sensor_drv_name_abc.xml.
     */
    private static final String PLUGIN_FILE_NAME_PREFIX = "sensor_drv_name_";

    /**
     * Created by init and reused for every file; each parse resets it with setInput, so only one
     * parse can be in progress at a time.
     */
    private XmlPullParser mXmlParser;
    /**
     * The index of each path is the camera id used as the map key and by every getter: 0 is the
     * BACK_CAMERA_0_INFO path, 1 the FRONT_CAMERA_INFO path, 2 to 4 the remaining back paths. Its
     * length is also the upper bound the getters check.
     */
    private final String[] mSensorInfoPaths = {
            BACK_CAMERA_0_INFO,
            FRONT_CAMERA_INFO,
            BACK_CAMERA_2_INFO,
            BACK_CAMERA_3_INFO,
            BACK_CAMERA_4_INFO,
    };

    /**
     * Holds one entry per camera id whose config file could be opened; an id whose file could not
     * be opened has no entry.
     */
    private HashMap<Integer, PluginDepot.PluginEffectParameter> mPluginParamEffectMap = new HashMap<>();

    /**
     * Only getMainSensorName sets this; init does not.
     */
    private String mMainSensorName;

    private PluginConfigParser() {}

    /**
     * Holder idiom: the instance is created when getInstance first loads this nested class, and
     * class initialization makes that happen once.
     */
    private static class StaticInstance {
        private static volatile PluginConfigParser mPluginConfigParser = new PluginConfigParser();
    }

    public static PluginConfigParser getInstance() {
        return StaticInstance.mPluginConfigParser;
    }

    /**
     * Each call builds a new parser and reparses every camera, replacing the map entries for the
     * ids it parses. Must run before any getter; the context is used only for the assets fallback.
     */
    public void init(Context contex) {
        mXmlParser = Xml.newPullParser();
        parsePluginConfig(contex);
    }

    private void parsePluginConfig(Context context) {
        // Checked once up front; for every camera whose own file is missing or whose name cannot
        // be read, this decides between the vendor default and the assets default.
        File defaultFile = new File(FOLDER_VENDOR_ETC_CONFIG+DEFAULT_XML);
        boolean needParseDefaultFileOfSystem = defaultFile.exists();

        // Example: if readSensorName gives null for id 1, id 1 gets the vendor default when it
        // exists, otherwise the assets copy, and the loop goes on with id 2.
        for (int cameraId = 0; cameraId < mSensorInfoPaths.length; cameraId++) {
            String sensorName = readSensorName(mSensorInfoPaths[cameraId]);

            LogUtil.d(TAG, "[initAllSensorsName]: sensorName= " + sensorName);

            // A null name means the sysfs file was missing, empty or unreadable, or its first line
            // had no space.
            if (sensorName == null) {
                if (needParseDefaultFileOfSystem) {
                    parseConfigFileInSystemDirectory(FOLDER_VENDOR_ETC_CONFIG+DEFAULT_XML, mPluginParamEffectMap, cameraId);
                } else {
                    parseConfigFileInAssets(context, FOLDER_CONFIG_ASSERTS+DEFAULT_XML, mPluginParamEffectMap, cameraId);
                }
                continue;
            }

            // The name is lowercased, so the file name matches whatever case the sysfs line uses.
            String pluginFileName = FOLDER_VENDOR_ETC_CONFIG + PLUGIN_FILE_NAME_PREFIX +
                    sensorName.toLowerCase() + ".xml";
            File file = new File(pluginFileName);
            boolean isExistPluginFile = file.exists();
            if (isExistPluginFile) {
                parseConfigFileInSystemDirectory(pluginFileName,
                        mPluginParamEffectMap, cameraId);
            } else {
                // Same fallback order as the null-name branch above.
                if (needParseDefaultFileOfSystem) {
                    parseConfigFileInSystemDirectory(FOLDER_VENDOR_ETC_CONFIG+DEFAULT_XML, mPluginParamEffectMap, cameraId);
                } else {
                    parseConfigFileInAssets(context, FOLDER_CONFIG_ASSERTS+DEFAULT_XML, mPluginParamEffectMap, cameraId);
                }
            }
        }
    }

    /**
     * Returns the first line's text up to the first space, or null on any failure; the reader is
     * closed in every case.
     */
    private String readSensorName(String impPath) {
        BufferedReader impReader = null;
        try {
            impReader = new BufferedReader(new FileReader(impPath), 256);
            String sensor = impReader.readLine();
            // No space makes indexOf return -1 and substring throw, and an empty file makes
            // readLine return null; both land in the catch and yield null. Example: a first line
            // "abc 12" returns "abc".
            int indexField = sensor.indexOf(' ');
            return sensor.substring(0, indexField);
        } catch (Exception e) {
            LogUtil.w(TAG, "readSensorName error:" + e.toString());
        } finally {
            if (impReader != null) {
                try {
                   impReader.close();
                   impReader = null;
                } catch (IOException e) {
                   e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Returns the whole parsed parameter set for a camera; null for an id at or past the path
     * count or for an id with no map entry.
     */
    public PluginDepot.PluginEffectParameter getPluginEffectParameter(int cameraId) {
        if (cameraId >= mSensorInfoPaths.length) {
            return null;
        } else {
            return mPluginParamEffectMap.get(cameraId);
        }
    }

    /**
     * This getter and the field getters below it, except getBvThreshold, read a field of the map
     * entry directly, so they rely on init having stored an entry for the id.
     */
    public PluginDepot.AsdParameter getAsdParameter(int cameraId) {
        if (cameraId >= mSensorInfoPaths.length) {
            return null;
        } else {
            return mPluginParamEffectMap.get(cameraId).asdParameter;
        }
    }


    public PluginDepot.HdrParameterTable getHdrParameterTable(int cameraId) {
        if (cameraId >= mSensorInfoPaths.length) {
            return null;
        } else {
            return mPluginParamEffectMap.get(cameraId).hdrParameterTable;
        }
    }

    /**
     * Looks the entry up first, then returns the fallback 325 both for an out-of-range id and for
     * an id without an entry, so it also answers for a camera whose file could not be opened.
     */
    public int getBvThreshold(int cameraId) {
        PluginDepot.PluginEffectParameter pParam = mPluginParamEffectMap.get(cameraId);
        if (cameraId >= mSensorInfoPaths.length || pParam == null) {
            return 325;
        } else {
            return pParam.bv_threshold;
        }
    }

    public PluginDepot.BeautyShotParameter getBeautyShotParam(int cameraId) {
        if (cameraId >= mSensorInfoPaths.length) {
            return null;
        } else {
            return mPluginParamEffectMap.get(cameraId).beautyParameter;
        }
    }

    /**
     * Out-of-range ids get 0; in-range ids get the value read from singelCambokehLevel.
     */
    public int getSingleCamBokehLevelParam(int cameraId) {
        if (cameraId >= mSensorInfoPaths.length) {
            return 0;
        } else {
            return mPluginParamEffectMap.get(cameraId).singleCamBokeh;
        }
    }

    /**
     * Out-of-range ids get a new eight-element array on each call; in-range ids get the stored
     * array itself, whose length is the number of comma-separated values in the file.
     */
    public float[] getSuperNightEVs(int cameraId) {
        if (cameraId >= mSensorInfoPaths.length) {
            return new float[]{-6.0f, -2.0f, 0, 0, 0, 0, 0, 0};
        } else {
            return mPluginParamEffectMap.get(cameraId).superNightEVs;
        }
    }

    /**
     * Same scheme and fallback as getSuperNightEVs, for the superPortraitNight section.
     */
    public float[] getSuperPortraitNightEVs(int cameraId) {
        if (cameraId >= mSensorInfoPaths.length) {
            return new float[]{-6.0f, -2.0f, 0, 0, 0, 0, 0, 0};
        } else {
            return mPluginParamEffectMap.get(cameraId).superPortraitNightEVs;
        }
    }

    /**
     * The fallback here is all zeros, unlike the two night getters.
     */
    public float[] getDarkVisionEVs(int cameraId) {
        if (cameraId >= mSensorInfoPaths.length) {
            return new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        } else {
            return mPluginParamEffectMap.get(cameraId).darkVisionEVs;
        }
    }

    /**
     * Out-of-range ids get 85; in-range ids get the value parsed from the hdrDetection section.
     */
    public int getHdrThreshold(int cameraId) {
        if (cameraId >= mSensorInfoPaths.length) {
            return 85;
        } else {
            return mPluginParamEffectMap.get(cameraId).hdrThreshold;
        }
    }

    /**
     * Parses a file at an absolute path into the map under cameraId. A missing file, or one that
     * cannot be opened, leaves the map untouched; errors while reading sections are handled inside
     * xmlGetAllInfo.
     */
    private void parseConfigFileInSystemDirectory(String pluginFilePath,
            HashMap<Integer, PluginDepot.PluginEffectParameter> paramEffectMap, int cameraId) {
        final File file = new File(pluginFilePath);
        if (!file.exists()) {
            LogUtil.d(TAG, "[parseConfigFileInSystemDirectory]: not exist of: " + pluginFilePath);
            return;
        }

        LogUtil.d(TAG, "[parseConfigFileInSystemDirectory]: path= " + pluginFilePath);

        InputStream inputStream = null;
        try {
            inputStream = (InputStream)new FileInputStream(file);
            // A null encoding lets the pull parser detect it from the document, whereas the assets
            // variant forces UTF-8.
            mXmlParser.setInput(inputStream, null);
            xmlGetAllInfo(mXmlParser, paramEffectMap, cameraId);
         } catch (Exception e) {
            LogUtil.d(TAG, "[parseConfigFileInSystemDirectory]: e: " + e);
        } finally {
            // Runs on success and on failure, so the stream never outlives this call.
            Util.closeSilently(inputStream);
        }
    }

    /**
     * Same as the vendor variant, but opens the file from the app's assets through the context; an
     * asset that cannot be opened is logged and leaves the map untouched.
     */
    private void parseConfigFileInAssets(Context context, String pluginFilePath,
            HashMap<Integer, PluginDepot.PluginEffectParameter> paramEffectMap, int cameraId) {
        if (pluginFilePath == null) {
            LogUtil.d(TAG, "parseConfigAssetsFile: path might be not null");
            return;
        }

        LogUtil.d(TAG, "[parseConfigFileInAssets]: path= " + pluginFilePath);

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(pluginFilePath);
            mXmlParser.setInput(inputStream, "UTF-8");

            xmlGetAllInfo(mXmlParser, paramEffectMap, cameraId);
        } catch (Exception e) {
            LogUtil.d(TAG, "[parseConfigFileInAssets]: e: " + e);
        } finally {
            Util.closeSilently(inputStream);
        }
    }

    /**
     * Dispatches each known section start tag to its reader. Each reader returns at the end of
     * its section (the hdrshot one after table10, the asddetect one at MacroDistance_Code), so
     * the sections that follow are dispatched here too.
     */
    private void xmlGetAllInfo(XmlPullParser xmlParser,
            HashMap<Integer, PluginDepot.PluginEffectParameter> paramEffectMap, int cameraId) {
        // A fresh parameter object replaces any earlier entry for this id before parsing starts,
        // so values from a previous init or file never mix in, and a parse that fails midway still
        // leaves this partly filled object in the map.
        PluginDepot.PluginEffectParameter pluginEffectParameter = new PluginDepot.PluginEffectParameter();
        pluginEffectParameter.cameraId = cameraId;
        if (paramEffectMap.get(cameraId) != null) {
            paramEffectMap.remove(cameraId);
        }
        paramEffectMap.put(cameraId, pluginEffectParameter);

        // Any exception from a section reader, such as a NumberFormatException from a non-numeric
        // value, ends the whole loop; sections after the failing one keep the object's initial
        // values.
        try {
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = xmlParser.getName();

                    if ("bestshot".equals(tagName)) {
                        // Nothing is read for this tag.
                    } else if ("hdrshot".equals(tagName)) {
                        // Passes the table object owned by pluginEffectParameter, so the reader
                        // fills it in place; the ASD and beauty readers below work the same way.
                        xmlGetHdrShotInfo(xmlParser, pluginEffectParameter.hdrParameterTable);
                    } else if ("nightshot".equals(tagName)) {
                        // Nothing is read for this tag.
                    } else if ("flashbestshot".equals(tagName)) {
                        // Nothing is read for this tag.
                    } else if ("asddetect".equals(tagName)) {
                        xmlGetAsdDetectInfo(xmlParser, pluginEffectParameter.asdParameter);
                    } else if ("softlightdetect".equals(tagName)) {
                        xmlGetSoftLightDetectInfo(xmlParser, pluginEffectParameter);
                    } else if ("beautyshot".equals(tagName)) {
                        xmlGetBeautyShotInfo(xmlParser, pluginEffectParameter.beautyParameter);
                    } else if ("singleCamBokeh".equals(tagName)) {
                        xmlGetSingleCamBokehLevelInfo(xmlParser, pluginEffectParameter);
                    } else if ("superNight".equals(tagName)) {
                        xmlGetSuperNightEVsInfo(xmlParser, pluginEffectParameter);
                    } else if ("superPortraitNight".equals(tagName)) {
                        xmlGetSuperPortraitNightEVsInfo(xmlParser, pluginEffectParameter);
                    } else if ("darkVision".equals(tagName)) {
                        xmlGetDarkVisionEVsInfo(xmlParser, pluginEffectParameter);
                    } else if ("hdrDetection".equals(tagName)){
                        xmlGetHDRThresholdInfo(xmlParser, pluginEffectParameter);
                    }
                }
                // Readers return with the parser on the last event they consumed, usually their
                // section's end tag; this next() steps past it before the next dispatch.
                eventType = xmlParser.next();
            }

        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Fills ev_min, ev_max and one denoise table per denoiseParamTable element, in document order.
     * Values are stored unconverted, as text in ParameterNode objects alongside their tag names.
     */
    private void xmlGetHdrShotInfo(XmlPullParser xmlParser,
            PluginDepot.HdrParameterTable hdrParameterTable)
                    throws XmlPullParserException, IOException {
        // Index of the table being filled: the first denoiseParamTable moves it to 0, the second
        // to 1, and so on, whatever the table's name attribute says.
        int hdrTable = -1;
        int eventType = xmlParser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // xmlParser and mXmlParser are the same object here, since xmlGetAllInfo is only
                // ever called with mXmlParser, so mixing them reads one stream.
                String tagName = mXmlParser.getName();
                String type = null;
                if ("ev_min".equals(tagName)) {
                    type = xmlParser.nextText();
                    hdrParameterTable.ev_min = new PluginDepot.ParameterNode(tagName, type);
                } else if ("ev_max".equals(tagName)) {
                    type = mXmlParser.nextText();
                    hdrParameterTable.ev_max = new PluginDepot.ParameterNode(tagName, type);
                } else if ("denoiseParamTable".equals(tagName)) {
                    // The name attribute is used only to spot table10; a table without it yields
                    // null, which never ends the section.
                    String tableNum = mXmlParser.getAttributeValue(null, "name");
                    hdrTable++;
                    hdrParameterTable.hdrDenoiseParamTable[hdrTable] =
                            new PluginDepot.HdrDenoiseParamTable();
                    // The inner loop starts on the denoiseParamTable tag itself, which matches no
                    // field, and reads fields up to sharpness_level; field tags not listed are
                    // skipped.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            tagName = xmlParser.getName();
                            if ("iso_start".equals(tagName)) {
                                type = xmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].iso_start =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("iso_end".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].iso_end =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("y_nr_level".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].y_nr_level =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("c_nr_level".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].c_nr_level =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("c_nr_times".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].c_nr_times =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("obc_level".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].obc =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("ghost_ratio_thres".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].ghost_ratio_thres =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("fusion_dark".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].fusion_dark =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("fusion_bright".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].fusion_bright =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("gain".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].gain =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("gamma".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].gamma =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("contrast".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].contrast =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("saturation".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].saturation =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            else if ("sharpness_level".equals(tagName)) {
                                type = mXmlParser.nextText();
                                hdrParameterTable.hdrDenoiseParamTable[hdrTable].sharpness =
                                        new PluginDepot.ParameterNode(tagName, type);
                            }
                            // sharpness_level closes a table; table10 is the last one
                            if ("sharpness_level".equals(tagName)) {
                                // Example: tables named table1 to table10 in order fill indexes 0
                                // to 9, and reading stops after the tenth sharpness_level. With no
                                // table10 the reader runs on to the end of the document, so later
                                // sections are not dispatched.
                                if ("table10".equals(tableNum)) {
                                    return;
                                }
                                // Leaves the inner loop with the parser on sharpness_level's end
                                // tag; the outer next() then moves on toward the following table.
                                break;
                            }
                        }
                        eventType = xmlParser.next();
                    }
                }
            }
            eventType = xmlParser.next();
        }
    }

    /**
     * Unlike the readers that stop at their section's end tag, this one stops at
     * MacroDistance_Code, so that tag must close the section. Parsing then goes on with the
     * following sections.
     */
    private void xmlGetAsdDetectInfo(XmlPullParser xmlParser, PluginDepot.AsdParameter asdParameter)
            throws XmlPullParserException, IOException {
        // Stores night_scene and confidence as text nodes; other tags in the section, including
        // Macor_BV, are passed over without being stored.
        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mXmlParser.getName();
                String type=null;
                if ("night_scene".equals(tagName)) {
                    type = mXmlParser.nextText();
                    asdParameter.night_scene =  new PluginDepot.ParameterNode(tagName, type);
                } else if ("confidence".equals(tagName)) {
                    type = mXmlParser.nextText();
                    asdParameter.confidence   = new PluginDepot.ParameterNode(tagName, type);
                } else if ("Macor_BV".equals(tagName)) {
                    // Nothing is read for this tag.
                } else if ("MacroDistance_Code".equals(tagName)) {
                    // Nothing is read for this tag.
                }

                // After nextText the parser sits on the matching end tag, whose name equals the
                // start tag's, so this test is true only when the current start tag is
                // MacroDistance_Code; its text is left for the outer loop to step over.
                tagName = mXmlParser.getName();
                if ("MacroDistance_Code".equals(tagName)) {
                    break;
                }
            }
            eventType = xmlParser.next();
        }
    }

    /**
     * Reads up to the section's end tag. A bv_threshold appearing later in the section overwrites
     * an earlier one.
     */
    private void xmlGetSoftLightDetectInfo(XmlPullParser xmlParser,
            PluginDepot.PluginEffectParameter pParameter)
            throws XmlPullParserException, IOException {
        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mXmlParser.getName();
                if ("bv_threshold".equals(tagName)) {
                    String type = mXmlParser.nextText();
                    // A non-integer value throws NumberFormatException, which ends parsing of the
                    // whole file in xmlGetAllInfo.
                    pParameter.bv_threshold   = Integer.parseInt(type);
                }
            } else if (eventType == XmlPullParser.END_TAG && "softlightdetect".equals(mXmlParser.getName())) {
                break;
            }
            eventType = xmlParser.next();
        }
    }

    /**
     * Each known child is parsed as an int into the shared beauty object; an absent child keeps
     * its initial value, and the loop stops at the beautyshot end tag.
     */
    private void xmlGetBeautyShotInfo(XmlPullParser xmlParser,
            PluginDepot.BeautyShotParameter beautyParameter)
            throws XmlPullParserException, IOException {
        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mXmlParser.getName();
                if ("deBlemish".equals(tagName)) {
                    beautyParameter.deBlemish = Integer.parseInt(mXmlParser.nextText());
                } else if ("dePouch".equals(tagName)) {
                    beautyParameter.dePouch = Integer.parseInt(mXmlParser.nextText());
                } else if ("skinBrighten".equals(tagName)) {
                    beautyParameter.skinBrighten = Integer.parseInt(mXmlParser.nextText());
                } else if ("skinSoften".equals(tagName)) {
                    beautyParameter.skinSoften = Integer.parseInt(mXmlParser.nextText());
                } else if ("lipBeauty".equals(tagName)) {
                    beautyParameter.lipBeauty = Integer.parseInt(mXmlParser.nextText());
                } else if ("eyeEnlargement".equals(tagName)) {
                    beautyParameter.eyeEnlargement = Integer.parseInt(mXmlParser.nextText());
                } else if ("noseHighlight".equals(tagName)) {
                    beautyParameter.noseHighlight = Integer.parseInt(mXmlParser.nextText());
                } else if ("faceShrink".equals(tagName)) {
                    beautyParameter.faceShrink = Integer.parseInt(mXmlParser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG && "beautyshot".equals(mXmlParser.getName())) {
                break;
            }
            eventType = xmlParser.next();
        }
    }

    /**
     * Only the child spelled singelCambokehLevel is read; a child with any other spelling is
     * ignored, and singleCamBokeh keeps its initial value.
     */
    private void xmlGetSingleCamBokehLevelInfo(XmlPullParser xmlParser,
            PluginDepot.PluginEffectParameter pParameter)
            throws XmlPullParserException, IOException {
        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mXmlParser.getName();
                if ("singelCambokehLevel".equals(tagName)) {
                    pParameter.singleCamBokeh = Integer.parseInt(mXmlParser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG && "singleCamBokeh".equals(mXmlParser.getName())) {
                break;
            }
            eventType = xmlParser.next();
        }
    }

    /**
     * Reads the comma-separated list in superNightEvs into a float array; a later superNightEvs in
     * the same section replaces the earlier one.
     */
    private void xmlGetSuperNightEVsInfo(XmlPullParser xmlParser,
            PluginDepot.PluginEffectParameter pParameter)
            throws XmlPullParserException, IOException {
        int eventType = xmlParser.getEventType();
        String[] superNightEvsString = {};
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mXmlParser.getName();
                if ("superNightEvs".equals(tagName)) {
                    String configString = mXmlParser.nextText();
                    // Example: "-6,-2,0" splits into three items and yields {-6.0, -2.0, 0.0}.
                    // String.split drops trailing empty items, so "1,2," gives two values, but an
                    // empty middle item, as in "1,,2", makes parseFloat throw.
                    superNightEvsString = configString.split(",");
                    pParameter.superNightEVs = stringToArray(superNightEvsString);
                }
            } else if (eventType == XmlPullParser.END_TAG && "superNight".equals(mXmlParser.getName())) {
                break;
            }
            eventType = xmlParser.next();
        }
    }

    /**
     * Same scheme as the super night reader, for the superPortraitNightEvs child, stopping at the
     * superPortraitNight end tag.
     */
    private void xmlGetSuperPortraitNightEVsInfo(XmlPullParser xmlParser,
                                      PluginDepot.PluginEffectParameter pParameter)
            throws XmlPullParserException, IOException {
        int eventType = xmlParser.getEventType();
        String[] superPortraitNightEvsString = {};
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mXmlParser.getName();
                if ("superPortraitNightEvs".equals(tagName)) {
                    String configString = mXmlParser.nextText();
                    superPortraitNightEvsString = configString.split(",");
                    pParameter.superPortraitNightEVs = stringToArray(superPortraitNightEvsString);
                }
            } else if (eventType == XmlPullParser.END_TAG && "superPortraitNight".equals(mXmlParser.getName())) {
                break;
            }
            eventType = xmlParser.next();
        }
    }

    /**
     * Same scheme again, for the darkVisionEvs child, stopping at the darkVision end tag.
     */
    private void xmlGetDarkVisionEVsInfo(XmlPullParser xmlParser,
                                          PluginDepot.PluginEffectParameter pParameter)
            throws XmlPullParserException, IOException {
        int eventType = xmlParser.getEventType();
        String[] darkVisionEvsString = {};
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mXmlParser.getName();
                if ("darkVisionEvs".equals(tagName)) {
                    String configString = mXmlParser.nextText();
                    darkVisionEvsString = configString.split(",");
                    pParameter.darkVisionEVs = stringToArray(darkVisionEvsString);
                }
            } else if (eventType == XmlPullParser.END_TAG && "darkVision".equals(mXmlParser.getName())) {
                break;
            }
            eventType = xmlParser.next();
        }
    }
    /**
     * Parses the threshold child as an int into hdrThreshold; the section ends at the hdrDetection
     * end tag.
     */
    private void xmlGetHDRThresholdInfo(XmlPullParser xmlParser,
                                              PluginDepot.PluginEffectParameter pParameter)
            throws XmlPullParserException, IOException {
        int eventType = xmlParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = mXmlParser.getName();
                if ("threshold".equals(tagName)) {
                    pParameter.hdrThreshold = Integer.parseInt(mXmlParser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG && "hdrDetection".equals(mXmlParser.getName())) {
                break;
            }
            eventType = xmlParser.next();
        }
    }

    /**
     * Reads the BACK_CAMERA_0_INFO sensor name lazily on the first call, independent of init; a
     * failed read returns null and leaves the cache empty, so the next call tries again.
     */
    public String getMainSensorName() {
        if (mMainSensorName == null) {
            mMainSensorName = readSensorName(BACK_CAMERA_0_INFO);
        }
        return mMainSensorName;
    }
    /**
     * Converts each string with Float.parseFloat into an array of the same length; an empty input
     * array gives an empty result, and any unparsable item throws NumberFormatException to the
     * caller.
     */
    private float[] stringToArray(String[] s) {
        float[] result = new float[s.length];
        for (int i = 0; i < s.length; i++) {
            result[i] = Float.parseFloat(s[i]);
        }
        return result;
    }
}
