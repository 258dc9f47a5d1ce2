/*
 * Hides two platform thermal mitigation back ends behind one listener interface. With an SDK level
 * of exactly 33 it uses the ThermalMitigationManager system service, and otherwise the
 * NtAdvancedThermalManager singleton. Each back end is paired with a callback that subscribes to
 * the same five field names and forwards every status to all registered ThermalEventListener
 * objects. The platform callback is registered on each registerThermalEventCallback call and
 * unregistered only when the last listener is removed.
 */
package com.taltato.camera.thermal;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;

import androidx.fragment.app.FragmentActivity;

import com.taltato.camera.ui.uiinterface.CameraUI;
import com.taltato.common.setting.SettingContext;
import com.taltato.common.utils.LogUtil;
import com.taltato.thermal.NtAdvancedThermalManager;
import com.taltato.thermal.ThermalInfo;
import com.taltato.thermal.ThermalMitigationCallback;
import com.taltato.thermal.ThermalMitigationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThermalMitigationProxy {
    private final static String TAG = "ThermalMitigationProxy";
    private static final String THERMAL_MITIGATION_SERVICE_NAME = "nothing_thermal_mitigation";
    /**
     * Read from the system property, falling back to 33 when the property is unset.
     */
    private static final int SDK_VERSION = SystemProperties.getInt("ro.build.version.sdk", 33);
    public ThermalMitigationProxy(FragmentActivity activity, SettingContext settingContext,
                                  CameraUI uiContext, Handler handler) {

        if (SDK_VERSION == Build.VERSION_CODES.TIRAMISU) {
            this.thermalMitigationManager = (ThermalMitigationManager) activity.getApplicationContext().getSystemService(THERMAL_MITIGATION_SERVICE_NAME);
            try {
                // If the library lacks this constructor, the NoSuchMethodError leaves the callback
                // null and registration later does nothing.
                this.thermalMitigationCallback = new MyThermalMitigationCallback(new String[]{"cameraBrightness", "cpu", "gpu", "disableCamera", "lowerRecordingPreviewFps"});
            }catch (NoSuchMethodError error){
                LogUtil.e(TAG, "AdvancedThermalControl: ",error);
            }
        }else{
            try {
                ntAdvancedThermalManager = NtAdvancedThermalManager.getInstance(activity.getApplicationContext());
                this.ntThermalMitigationCallback = new NtThermalMitigationCallback(new String[]{"cameraBrightness", "cpu", "gpu", "disableCamera", "lowerRecordingPreviewFps"});
            }catch (NoSuchMethodError error){
                LogUtil.e(TAG, "AdvancedThermalControl: ",error);
            }
        }
        // Created on both paths, so listener bookkeeping works even when no back end could be set
        // up.
        this.thermalEventListenerArrayList = new CopyOnWriteArrayList<>();
    }

    private ThermalMitigationManager thermalMitigationManager;
    private MyThermalMitigationCallback thermalMitigationCallback;

    private NtAdvancedThermalManager ntAdvancedThermalManager;
    private NtThermalMitigationCallback ntThermalMitigationCallback;

    /**
     * Copy-on-write, so callbacks can iterate while listeners are added or removed on another
     * thread without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ThermalEventListener> thermalEventListenerArrayList;

    private class MyThermalMitigationCallback extends ThermalMitigationCallback {

        protected MyThermalMitigationCallback(String[] fields) {
            super(fields);
        }

        /**
         * Fans each status out to every listener, on the thread behind the handler given at
         * registration.
         */
        @Override
        public void onThermalStatus(List<ThermalInfo> list, Bundle bundle) {
            LogUtil.i(TAG, "onThermalStatus callback received");
            if (thermalEventListenerArrayList != null){
                for (ThermalEventListener listener : thermalEventListenerArrayList) {
                    listener.onThermalStatus(list , bundle);
                }
            }
        }
    }

    private class NtThermalMitigationCallback extends com.taltato.thermal.NtThermalMitigationCallback{

        protected NtThermalMitigationCallback(String[] fields) {
            super(fields);
        }

        @Override
        public void onThermalStatus(List<ThermalInfo> list, Bundle bundle) {
            if (thermalEventListenerArrayList != null){
                for (ThermalEventListener listener : thermalEventListenerArrayList) {
                    listener.onThermalStatus(list , bundle);
                }
            }
        }
    }

    /**
     * Registers the platform callback, delivering through handler::post so callbacks run on that
     * handler's looper, then adds the listener.
     */
    public void registerThermalEventCallback(
            Handler handler,
            ThermalEventListener thermalEventListener){
        if (SDK_VERSION == Build.VERSION_CODES.TIRAMISU && thermalMitigationManager != null
                && thermalMitigationCallback != null){
            thermalMitigationManager.registerThermalEventCallback(thermalMitigationCallback, handler::post);
        }else if (ntThermalMitigationCallback != null){
            ntAdvancedThermalManager.registerThermalEventCallback(ntThermalMitigationCallback, handler::post);
        }

        if (thermalEventListenerArrayList != null){
            thermalEventListenerArrayList.add(thermalEventListener);
        }

    }

    /**
     * Removes the listener and keeps the platform callback while other listeners remain; the
     * callback is unregistered only after the list is empty.
     */
    public void unRegisterThermalEventCallback(ThermalEventListener thermalEventListener){
        if (thermalEventListenerArrayList != null){
            thermalEventListenerArrayList.remove(thermalEventListener);
            if (!thermalEventListenerArrayList.isEmpty()){
                return;
            }
        }
        if (SDK_VERSION == Build.VERSION_CODES.TIRAMISU && thermalMitigationManager != null
                && thermalMitigationCallback != null){
            thermalMitigationManager.unRegisterThermalEventCallback(thermalMitigationCallback);
        }else if(ntThermalMitigationCallback != null){
            ntAdvancedThermalManager.unRegisterThermalEventCallback(ntThermalMitigationCallback);
        }

    }


    /**
     * Receives the raw ThermalInfo list and Bundle from whichever back end is active.
     */
    public interface ThermalEventListener{

        void onThermalStatus(List<ThermalInfo> list , Bundle bundle);

    }

}
