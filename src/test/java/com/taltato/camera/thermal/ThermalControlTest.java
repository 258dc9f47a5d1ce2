package com.taltato.camera.thermal;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.taltato.camera.ui.uiinterface.CameraUI;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone's temperature (millidegrees) maps to what the camera still allows: flash off from
 * 55 °C, video off from 56 °C, exit from 58 °C; the UI hears each change once and nothing after exit.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalControlTest {

    @Test
    public void thresholdsStepThroughFlashVideoAndExit() throws Exception {
        List<ThermalControl.ThermalState> states = new ArrayList<>();
        CameraUI ui = (CameraUI) Proxy.newProxyInstance(CameraUI.class.getClassLoader(),
                new Class<?>[] {CameraUI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onTemperatureStateChanged")) {
                        states.add((ThermalControl.ThermalState) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? false
                            : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null;
                });
        ThermalControl control = new ThermalControl(null, null, ui, new Handler(Looper.getMainLooper()));
        Method reading = ThermalControl.class.getDeclaredMethod("coolDownIfNeeded", long.class);
        reading.setAccessible(true);

        for (long t : new long[] {40000, 54999, 55000, 55500, 56000, 57999, 58000, 45000}) {
            reading.invoke(control, t);
        }
        assertEquals(List.of(ThermalControl.ThermalState.FORBID_FLASH,
                ThermalControl.ThermalState.FORBID_VIDEO,
                ThermalControl.ThermalState.EXIT), states);
    }
}
