/*
 * Host stand-in: who calls a content provider. On a device a call reaches a provider through the binder with the
 * caller's attribution, so getCallingPackage() names the calling app: the app's own package for the app's own
 * calls. Robolectric hands the call over directly and answers null. Here a provider sees the package that a test
 * sets (setCallingPackage), else the other program a stand-in calls for (callAs, e.g. the card host), else the
 * provider's own app.
 */
package com.taltato.host;

import android.content.ContentProvider;
import java.util.function.Supplier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

@Implements(ContentProvider.class)
public class HostContentProvider extends ShadowContentProvider {
    private static final ThreadLocal<String> CALLER = new ThreadLocal<>();

    @RealObject private ContentProvider provider;

    /** Makes the given calls on this thread as the named package's process does. */
    public static <T> T callAs(String packageName, Supplier<T> calls) {
        String before = CALLER.get();
        CALLER.set(packageName);
        try {
            return calls.get();
        } finally {
            CALLER.set(before);
        }
    }

    @Implementation
    @Override
    protected String getCallingPackage() {
        String set = super.getCallingPackage();
        if (set != null) return set;
        String other = CALLER.get();
        return other != null ? other : provider.getContext() == null ? null : provider.getContext().getPackageName();
    }
}
