package com.taltato.camera;

import java.util.ArrayList;
import java.util.List;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app for a person, with Robolectric as its host: {@code mvn -q test-compile exec:java}, then commands
 * on standard input (type help). Arguments ({@code -Dexec.args="..."}):
 * <pre>
 *   --product NAME       ro.product.device (Tetris, Pacman, PacmanPro, Pong, Spacewar, Asteroids); default Tetris
 *   --prop KEY=VALUE     another Android system property, e.g. com.taltato.camera.legacy.mode=true
 *   --feature KEY=VALUE  a feature switch of the product, e.g. FEATURE_MEDIA_CAMERA_BEAUTYVIDEO_SUPPORTED=true
 *   --deny               withhold the permissions the manifest asks for
 *   ACTION | COMPONENT   the intent to start: an action (android.media.action.IMAGE_CAPTURE) or a component
 *                        (.activity.SecureCameraActivity); default MAIN/LAUNCHER
 *   --extra KEY=VALUE    a string extra for that intent (a file: or content: value is a Uri, as EXTRA_OUTPUT)
 *   --int-extra KEY=N    an int extra for that intent, e.g. android.intent.extras.CAMERA_FACING=2
 *   --voice              as the voice assistant starts it: category VOICE, and the activity gets a voice interactor
 * </pre>
 */
public final class AppLauncher {
    public static void main(String[] args) {
        List<String> extras = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--product": System.setProperty(com.taltato.host.DevicePropertiesPlugin.PRODUCT, args[++i]); break;
                case "--prop": {
                    String[] kv = args[++i].split("=", 2);
                    System.setProperty(com.taltato.host.DevicePropertiesPlugin.PROP_PREFIX + kv[0], kv.length > 1 ? kv[1] : "");
                    break;
                }
                case "--feature": {
                    String[] kv = args[++i].split("=", 2);
                    System.setProperty(com.taltato.host.DevicePropertiesPlugin.FEATURE_PREFIX + kv[0], kv.length > 1 ? kv[1] : "");
                    break;
                }
                case "--deny": System.setProperty(LaunchSession.DENY, "true"); break;
                case "--extra": extras.add(args[++i]); break;
                case "--int-extra": extras.add("int:" + args[++i]); break;
                case "--voice": System.setProperty(LaunchSession.VOICE, "true"); break;
                default: System.setProperty(LaunchSession.TARGET, args[i]);
            }
        }
        System.setProperty(LaunchSession.EXTRAS, String.join("\n", extras));
        Result r = new JUnitCore().run(LaunchSession.class);
        for (Failure f : r.getFailures()) {
            String missing = missingClass(f.getException());
            if (missing != null) {
                System.err.println("missing class: " + missing + " (still out of the build)");
            } else {
                System.err.println(f.getTrace());
            }
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The class whose absence ended the start, if that is what ended it. */
    private static String missingClass(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) {
                String m = String.valueOf(t.getMessage());
                int at = m.indexOf("class name: ");
                if (at >= 0) {
                    String name = m.substring(at + "class name: ".length()).trim();
                    return name.startsWith(".") ? "com.taltato.camera" + name : name;
                }
                return m.replace('/', '.');
            }
        }
        return null;
    }
}
