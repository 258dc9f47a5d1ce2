/*
 * Builds interface fakes with java.lang.reflect.Proxy for the Robolectric tests, plus helpers that
 * register a camera "0" and open it on the main looper. Each fake records the names of its calls
 * in a shared list. A call takes its answer from the map filled by answer(); failing that, it runs
 * the interface's default body; failing that, it returns false, zero or null by return type.
 * Answers must be registered before the call they serve, and because they are keyed by name alone,
 * overloads share one answer.
 */
package com.taltato.cameracore.context.module;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Test helper: an implementation of an interface that records each call by method name and
 * answers from the given map, else with the type's zero value (false, 0, null); default methods
 * run their own body.
 */
public final class Fakes {
    /**
     * count() still locks this list while streaming it, as iterating a synchronized list requires.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Function<Object[], Object>> answers = new HashMap<>();

    public Fakes answer(String method, Function<Object[], Object> answer) {
        answers.put(method, answer);
        return this;
    }

    /**
     * Every proxy made from one Fakes shares its calls list and its answers, so fakes that must be
     * counted apart need separate Fakes instances.
     */
    public <T> T of(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            // Object methods are answered here without being recorded: equality and hash go by
            // identity, and any other, such as toString, returns the type's simple name followed
            // by " fake".
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return proxy == args[0];
                    case "hashCode": return System.identityHashCode(proxy);
                    default: return type.getSimpleName() + " fake";
                }
            }
            calls.add(m.getName());
            Function<Object[], Object> answer = answers.get(m.getName());
            if (answer != null) {
                // A no-argument call arrives with null args; an empty array is passed instead so
                // that answers can always take the array.
                return answer.apply(args == null ? new Object[0] : args);
            }
            if (m.isDefault()) {
                // privateLookupIn with unreflectSpecial calls the interface's own default body on
                // the proxy instead of re-entering this handler.
                return java.lang.invoke.MethodHandles.privateLookupIn(type, java.lang.invoke.MethodHandles.lookup())
                        .unreflectSpecial(m, type).bindTo(proxy).invokeWithArguments(args == null ? new Object[0] : args);
            }
            // Primitive return types get a zero value because a null returned for them would fail
            // when the proxy unboxes it.
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (r == long.class) return 0L;
            if (r == float.class) return 0f;
            if (r == double.class) return 0d;
            return null;
        }));
    }

    public int count(String method) {
        synchronized (calls) {
            return (int) calls.stream().filter(method::equals).count();
        }
    }

    /** Robolectric's camera manager with a back camera "0" of empty characteristics, on the Tetris product. */
    public static CameraManager cameraManager() {
        // Sets ro.product.device before anything reads it, then registers camera "0" with empty
        // characteristics on Robolectric's shadow manager.
        ShadowSystemProperties.override("ro.product.device", "Tetris");
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        Shadows.shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        return cameraManager;
    }

    /** Opens a camera that the test added to Robolectric's camera manager. */
    public static CameraDevice openCamera(CameraManager cameraManager, String id) {
        CameraDevice[] device = new CameraDevice[1];
        try {
            cameraManager.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) { device[0] = camera; }
                @Override public void onDisconnected(CameraDevice camera) { }
                @Override public void onError(CameraDevice camera, int error) { }
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            // Any exception from openCamera fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        // Idling the main looper runs onOpened before the method returns; if the camera never
        // opens, null is returned.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return device[0];
    }
}
