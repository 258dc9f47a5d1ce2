/*
 * Stand-in for the vendor online-config client (com.taltato.sdk.onlineconfig, not served by any registry).
 * The host has no config service: a config is what a test hands to serve(name, array), or, for the
 * launcher, the JSON array in the file that the JVM property camera.onlineconfig.<name> names. With none
 * given, grabConfig answers null, as the service does when it holds nothing.
 */
package com.taltato.sdk.onlineconfig;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ConfigGrabber {
    public static final String FILE_PROPERTY_PREFIX = "camera.onlineconfig.";
    private static final Map<String, JSONArray> sServed = new HashMap<>();

    private final String mName;

    public ConfigGrabber(Context context, String name) {
        mName = name;
    }

    /** Serves {@code config} under {@code name} (null withdraws it) and tells the observers of that name. */
    public static void serve(String name, JSONArray config) {
        synchronized (sServed) {
            if (config == null) {
                sServed.remove(name);
            } else {
                sServed.put(name, config);
            }
        }
        ConfigObserver.notifyUpdated(name, config);
    }

    static JSONArray lookUp(String name) {
        synchronized (sServed) {
            JSONArray served = sServed.get(name);
            if (served != null) {
                return served;
            }
        }
        String file = System.getProperty(FILE_PROPERTY_PREFIX + name);
        if (file == null) {
            return null;
        }
        try {
            return new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The latest config list of this name, null when none is served. */
    public JSONArray grabConfig() {
        return lookUp(mName);
    }
}
