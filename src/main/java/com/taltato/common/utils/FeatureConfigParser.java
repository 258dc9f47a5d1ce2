/*
 * Builds a map of feature flags from several sources and answers boolean and string lookups
 * against it. The constructor runs in a fixed order: it creates the maps and the pull parser,
 * reads system properties into the product, brand, country and device fields, then loads a class
 * named after the device and copies the shared sConfigMap into the trunk map before composing the
 * final map. Composing ANDs each key of the platform map with its trunk value and keeps trunk-only
 * keys unchanged. The asset and file parsers store the name/value attributes of XML elements into
 * whichever map they are given, and the asset parsers follow include tags.
 */
package com.taltato.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.taltato.common.utils.config.ConfigMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FeatureConfigParser {
    //out config file path on the system partition.
    private static final String OUT_CONFIG_PATH = "/system/etc/camera_feature.xml";
    //dev config file on external storage, used for product develop
    private static final String DEV_CONFIG_PATH = "dev_camera_feature.xml";
    //country/region
    private static final String PROP_PERSIST_SYS_AREA_CURRENT="persist.sys.area.current";
    private static final String PROP_FEATURE_REQSUNIFY = "ro.feature.reqsunify";
    private static final String PROP_PERSIST_CUSTOMER_COUNTRY="persist.ro.customer.country";
    private static final String PROP_REAL_REGION = "ro.real.region";
    private static final String PROP_REAL_BRAND = "ro.real.brand";
    private static final String PROP_PRODUCT_LOCALE_REGION = "ro.product.locale.region";
    private static final String PROP_PRODUCT_BRAND = "ro.product.brand";
    private static final String PROP_PRODUCT_MODEL = "ro.product.model";
    private static final String PROP_PRODUCT_BRAND_DEVICE_NAME = "ro.product.brand_device_name";
    public static final String PROP_PRODUCT_DEVICE = "ro.product.device";
    private static final String PROP_TARGET = "ro.target";
    private static final String TAG = "FeatureConfigParser";
    /**
     * Limit checked against mIncludeDepth in parseSubConfigAssetsFile; exceeding it throws instead
     * of parsing further.
     */
    private static final int MAX_INCLUDE_DEPTH = 10;
    /**
     * Trunk values by feature name; composeFinalConfig removes the keys it merges with the
     * platform map, so afterwards it holds only trunk-only keys.
     */
    private HashMap<String, String> mConfigFeatureMap;
    /**
     * Platform-controlled features; getFinalConfig still consults this map after composition to
     * AND platform keys with the caller's default.
     */
    private HashMap<String, String> mPlatformConfigFeatureMap;
    /**
     * Output of composeFinalConfig and the only map the string and boolean getters read.
     */
    private HashMap<String, String> mFinalConfigMap;
    /**
     * Shared parser that each top-level asset file and parseConfigFile re-point with setInput.
     */
    private XmlPullParser mXmlParser;
    private Context mContext;
    /**
     * Reset to 0 at the start of each top-level asset parse and raised by one for each include
     * handled.
     */
    private int mIncludeDepth;
    private String mCustomerCountry;
    private String mFinalProductBrand;
    private String mProductName;
    private String mProductModel;
    private String mProductDevice;
    private String mDeviceBrand;
    private String mDeviceName;

    /**
     * Static and public so a loaded per-device class can fill it; shared by every instance, and
     * its entries are copied with putAll into the trunk map.
     */
    public static HashMap<String, String> sConfigMap = new HashMap<>();
    /**
     * The order matters: the maps and parser must exist before parsing, and the property fields,
     * mProductDevice above all, must be set before parseConfigFeature builds a class name from
     * them.
     */
    FeatureConfigParser(Context context) {
        mContext = context;
        initVar();
        initPropertyValue();
        parseConfigFeature();
    }

    public String getCustomerCountry() {
        return mCustomerCountry;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getFinalProductBrand() {
        return mFinalProductBrand;
    }

    public String getProductModel() {
        return mProductModel;
    }

    public boolean getFinalConfig(String feature, boolean defValue) {
        String value = mFinalConfigMap.get(feature);
        // Only the exact string "true" counts as true, so "TRUE" or "1" read as false; an absent
        // key falls back to defValue.
        boolean res = (value != null) ? value.equals("true") : defValue;
        // if the feature is controlled by platform, combine them <trunk, platform>
        if(mPlatformConfigFeatureMap.containsKey(feature)) {
            // e.g. a stored "true" with defValue false gives false for a platform key, while a
            // trunk-only key with the same values gives true.
            res &= defValue;
        }
        return res;
    }

    public String getFinalConfigString(String feature) {
        // Raw stored value, or null when the feature is absent; no platform combination is applied
        // here.
        return mFinalConfigMap.get(feature);
    }

    private void initPropertyValue() {
        String realRegion = FeatureConfig.get(PROP_REAL_REGION);
        String realBrand = FeatureConfig.get(PROP_REAL_BRAND);
        mCustomerCountry = FeatureConfig.get(PROP_PRODUCT_LOCALE_REGION);
        mProductName = FeatureConfig.get(PROP_TARGET);
        mFinalProductBrand = FeatureConfig.get(PROP_PRODUCT_BRAND);
        mProductModel = FeatureConfig.get(PROP_PRODUCT_MODEL);
        mProductDevice = FeatureConfig.get(PROP_PRODUCT_DEVICE,false);
        String brandDeviceName = FeatureConfig.get(PROP_PRODUCT_BRAND_DEVICE_NAME, false);
        if(brandDeviceName != null){
            // Splits at the first space only: "Foo Bar Baz" gives brand "FOO" and name "bar baz";
            // with no space, or no property, both fields stay null.
            String[] ss = brandDeviceName.split(" ",2);
            if(ss.length > 1){
                mDeviceBrand = ss[0].toUpperCase(Locale.ENGLISH);
                mDeviceName = ss[1].toLowerCase(Locale.ENGLISH);
            }
        }
        // A non-empty real region and real brand take precedence over the locale region and
        // product brand read above.
        if (!TextUtils.isEmpty(realRegion)) {
            mCustomerCountry = realRegion;
        }
        if (!TextUtils.isEmpty(realBrand)) {
            mFinalProductBrand = realBrand;
        }
        LogUtil.d(TAG, "initPropertyValue: mProductName = " + mProductName
                + " mFinalProductBrand = " + mFinalProductBrand + " mCustomerCountry = " + mCustomerCountry
                + " d=" + mProductDevice);
    }

    private void initVar() {
        mXmlParser = Xml.newPullParser();
        mConfigFeatureMap = new HashMap<String, String>();
        mPlatformConfigFeatureMap = new HashMap<String, String>();
        mFinalConfigMap = new HashMap<String, String>();
    }

    private void parseConfigFeature() {
        parseConfigMap();

        composeFinalConfig();
    }

    private void parseConfigMap() {
        // Without a device name no class is loaded and the trunk map stays empty.
        if(!TextUtils.isEmpty(mProductDevice)){
            // The class name is ConfigMap's fully qualified name with the device appended, e.g.
            // device "abc" gives com.taltato.common.utils.config.ConfigMapabc; Class.forName also
            // initializes the class, running its static initializers once per class loader.
            String configMapClassPkg = ConfigMap.class.getName();
            try {
                // loading the device-specific class fills sConfigMap
                Class.forName(configMapClassPkg + mProductDevice);
                // Copies whatever sConfigMap holds at this point, including entries an earlier
                // load left in the static map.
                mConfigFeatureMap.putAll(sConfigMap);
            } catch (ClassNotFoundException ignored) {
                // A missing class is only logged; construction goes on and composes from an empty
                // trunk map.
                LogUtil.e(TAG, "parseTrunkConfig: ", ignored );
            }
        }
    }

    private void parseTrunkConfig() {
        //parse trunk config xml.
        if (!TextUtils.isEmpty(mProductModel)) {
            // e.g. model "M1" reads assets config/trunk/config_M1.xml into the trunk map.
            String trunkConfigPath = "config/trunk/config_" + mProductModel + ".xml";
            parseConfigAssetsFile(trunkConfigPath, mConfigFeatureMap);
        }
    }

    private void parseOrderConfig() {
        // Brands that isTrunkProject treats as trunk skip the order files entirely.
        if (!isTrunkProject(mFinalProductBrand)) {
            //parse order config xml.
            String orderConfigPath;
            boolean SuccessParseOrderConfig = false;
            //parse config_mCustomerCountry_mProductName.xml
            if (!TextUtils.isEmpty(mCustomerCountry) && !TextUtils.isEmpty(mProductName)) {
                // e.g. brand "b", country "XX" and product "p1" give config/b/config_XX_p1.xml,
                // which is parsed only if the asset opens.
                orderConfigPath = "config/" + mFinalProductBrand +"/config_" + mCustomerCountry + "_" + mProductName + ".xml";
                if (isAssetFileExist(orderConfigPath)) {
                    parseConfigAssetsFile(orderConfigPath, mConfigFeatureMap);
                    SuccessParseOrderConfig = true;
                }
            }
            //parse config_mProductName.xml or config.xml.
            if (!TextUtils.isEmpty(mProductName)) {
                // When the country file was absent or not tried, config_<product>.xml is used if
                // it exists, otherwise config.xml in the brand folder is parsed without a check;
                // failing to open it is only logged. With no product name, no order file is read.
                if(!SuccessParseOrderConfig){
                    orderConfigPath = "config/" + mFinalProductBrand + "/config_" + mProductName + ".xml";
                    if (!isAssetFileExist(orderConfigPath)) {
                        orderConfigPath = "config/" + mFinalProductBrand + "/" + "config.xml";
                    }
                    parseConfigAssetsFile(orderConfigPath, mConfigFeatureMap);
                }
            }
        }
    }

    private void parsePlatformConfig() {
        String hardwarePlatform = Util.getHardwarePlatform();
        if (!TextUtils.isEmpty(hardwarePlatform)) {
            //parse platform config xml.
            char lastChar = hardwarePlatform.charAt(hardwarePlatform.length() - 1);
            if (Character.isLetter(lastChar)) {
                hardwarePlatform = hardwarePlatform.substring(0, hardwarePlatform.length() - 1);
            }
            String platformConfigPath = "config/platform/" + hardwarePlatform + ".xml";
            // Fills the platform map, whose keys composeFinalConfig ANDs with trunk values.
            parseConfigAssetsFile(platformConfigPath, mPlatformConfigFeatureMap);
        }
    }

    private void parseOutConfig() {
        //parse out config xml.
        File outConfigFile = new File(OUT_CONFIG_PATH);
        if (!outConfigFile.exists()) {
            LogUtil.d(TAG, "out config file does not exist!");
            return;
        }
        // Entries from this system file go into the trunk map and overwrite same-named entries
        // already there.
        parseConfigFile(outConfigFile, mConfigFeatureMap);
    }

    private void parseDevConfig() {
        //parse dev config xml.
        File devConfigFile = new File(Environment.getExternalStorageDirectory(), DEV_CONFIG_PATH);
        if (!devConfigFile.exists()) {
            LogUtil.d(TAG, "dev config file does not exist!");
            return;
        }
        // The file sits under the external storage root; like the system file, its entries
        // overwrite same-named trunk entries.
        parseConfigFile(devConfigFile, mConfigFeatureMap);
    }

    private void composeFinalConfig() {
        if (mPlatformConfigFeatureMap != null) {
            // combine platform with all config feature
            Iterator<Map.Entry<String, String>> platformIter = mPlatformConfigFeatureMap.entrySet()
                    .iterator();

            while (platformIter.hasNext()) {
                Map.Entry<String, String> entry = platformIter.next();
                String key = entry.getKey();
                boolean res = "true".equals(entry.getValue());
                // Worked cases: platform "true" with trunk "false" gives false; platform "true"
                // with trunk absent or any other string gives true; a platform value other than
                // "true" gives false whatever the trunk holds.
                String trunkValue = mConfigFeatureMap.get(key);
                if ("true".equals(trunkValue)) {
                    res &= true;
                } else if ("false".equals(trunkValue)) {
                    res &= false;
                }
                // remove for later processing
                mConfigFeatureMap.remove(key);
                String value = (res ? "true" : "false");
                mFinalConfigMap.put(key, value);
            }

            // set those fully controlled by trunk
            if (mConfigFeatureMap.size() > 0) {
                // Trunk-only keys are copied unchanged; platform keys were removed above, so this
                // cannot overwrite a combined value.
                mFinalConfigMap.putAll(mConfigFeatureMap);
            }
            LogUtil.d(TAG, "composeFinalConfig: " + mFinalConfigMap);
        }
    }

    private boolean isTrunkProject(String customer) {
        boolean ret = false;
        // An empty brand, or "nothing", "Android" or "alps" in any letter case, counts as trunk.
        if (TextUtils.isEmpty(customer)
                || customer.equalsIgnoreCase("nothing")
                || customer.equalsIgnoreCase("Android")
                || customer.equalsIgnoreCase("alps")) {
            ret = true;
        }
        return ret;
    }

    private boolean isAssetFileExist(String fileName) {
        boolean isExist = false;
        if (mContext == null || fileName == null) {
            return isExist;
        }
        AssetManager am = mContext.getAssets();
        try {
            // Existence is tested by opening the asset; any exception, not only a missing file,
            // reports false.
            InputStream is = am.open(fileName);
            is.close();
            isExist = true;
        } catch (Exception ex) {
            isExist = false;
            LogUtil.d(TAG, "isAssetFileExist: " + fileName + " not exist!");
        }
        return isExist;
    }

    private void parseConfigFile(File configFile, HashMap<String, String> configFeatureMap) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(configFile);
            // A null encoding lets the parser detect it from the document.
            mXmlParser.setInput(stream, null);
            int event;
            String name, value;
            // Skip over the XML headers
            while ((event = mXmlParser.next()) != XmlPullParser.END_DOCUMENT
                    && event != XmlPullParser.START_TAG) {
            }
            // The root element's own attributes are never read; after it, next() yields only
            // START_TAG, END_TAG, TEXT or END_DOCUMENT, so whatever is not skipped below is a
            // start tag.
            do {
                event = mXmlParser.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                if (event == XmlPullParser.END_TAG || event == XmlPullParser.TEXT) {
                    continue;
                }
                name = mXmlParser.getAttributeValue(null, "name");
                value = mXmlParser.getAttributeValue(null, "value");

                // Both attributes must be present here, unlike the asset parsers, which store a
                // null value when only name is given.
                if (name != null && value != null) {
                    configFeatureMap.put(name, value);
                }
            } while (true);
        } catch (XmlPullParserException e) {
            LogUtil.e(TAG, "Error XmlPullParserException ");
        } catch (IOException ioe) {
            LogUtil.d(TAG, "parseConfigFile: error " + configFile);
        } finally {
            // The stream is closed on every path, parse errors included.
            Util.closeSilently(stream);
        }

    }

    private void parseConfigAssetsFile(String fileName, HashMap<String, String> configFeatureMap) {
        if (fileName == null) {
            LogUtil.d(TAG, "parseConfigAssetsFile: path might be not null");
            return;
        }

        LogUtil.d(TAG, "parseConfigAssetsFile: " + fileName);
        String name, value;
        int event = 0;
        // Reset per top-level file, so the include limit applies to each top-level file on its
        // own.
        mIncludeDepth = 0;

        AssetManager am = mContext.getAssets();
        try (InputStream is = am.open(fileName)) {
            mXmlParser.setInput(is, "UTF-8");
            // The loop starts at START_DOCUMENT, so the root element is examined like any other
            // and its name/value attributes are stored as well.
            event = mXmlParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tagName = mXmlParser.getName();
                    if (tagName.equals("include")) {
                        String file = mXmlParser.getAttributeValue(null, "file");
                        // Included entries are merged at the point of the include tag, so elements
                        // after it in this file overwrite same-named included values, and included
                        // values overwrite earlier ones.
                        parseSubConfigAssetsFile(file, configFeatureMap);
                    } else {
                        name = mXmlParser.getAttributeValue(null, "name");
                        value = mXmlParser.getAttributeValue(null, "value");
                        // value is null when only name is given; the key is still stored.
                        if (name != null) {
                            configFeatureMap.put(name, value);
                        }
                    }
                }
                event = mXmlParser.next();
            }
        } catch (FileNotFoundException e) {
            LogUtil.i(TAG, "FileNotFoundException-file " + fileName);
        } catch (XmlPullParserException e) {
            LogUtil.i(TAG, "Exception in config xml parser ");
        } catch (IOException e) {
            LogUtil.i(TAG, "initVar--IOException");
        }
    }

    private void parseSubConfigAssetsFile(String fileName, HashMap<String, String> configFeatureMap) {
        if (fileName == null) {
            LogUtil.d(TAG, "parseSubConfigAssetsFile: path might be not null");
            return;
        }

        // The file attribute is appended directly to "config", so it needs a leading slash:
        // "/common/a.xml" opens config/common/a.xml.
        String path = "config" + fileName;
        LogUtil.i(TAG, "parseSubConfigAssetsFile include file:" + path);
        String name, value;
        int event = 0;
        // The counter grows with every include handled under one top-level file, siblings as well
        // as nested ones; the eleventh throws IllegalStateException, which neither asset parser
        // catches, so it reaches the constructor's caller.
        mIncludeDepth++;
        if (mIncludeDepth > MAX_INCLUDE_DEPTH) {
            throw new IllegalStateException(
                    "The include depth is more than MAX_INCLUDE_DEPTH: " + MAX_INCLUDE_DEPTH);
        }
        try {
            AssetManager am = mContext.getAssets();
            InputStream is = am.open(path);
            // A separate parser is needed because the shared mXmlParser is still positioned in the
            // including file and resumes there after this returns.
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(is, "UTF-8");
            event = xmlParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tagName = xmlParser.getName();
                    if (tagName.equals("include")) {
                        String file = xmlParser.getAttributeValue(null, "file");
                        parseSubConfigAssetsFile(file, configFeatureMap);
                    } else {
                        name = xmlParser.getAttributeValue(null, "name");
                        value = xmlParser.getAttributeValue(null, "value");
                        if (name != null) {
                            configFeatureMap.put(name, value);
                        }
                    }
                }
                event = xmlParser.next();
            }
            if (is != null) {
                is.close();
            }
        } catch (FileNotFoundException e) {
            LogUtil.i(TAG, "FileNotFoundException-file " + path);
        } catch (XmlPullParserException e) {
            LogUtil.i(TAG, "Exception in config xml parser ");
        } catch (IOException e) {
            LogUtil.i(TAG, "initFeatureConfig--IOException");
        }
    }

    /**
     * Lower-cased part after the first space of the brand-device property; null when the property
     * is missing or has no space.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Upper-cased first word of the brand-device property, set under the same conditions as the
     * device name.
     */
    public String getDeviceBrand() {
        return mDeviceBrand;
    }
}
