package com.taltato.camera;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each constant of the hand-written R.java files names, at run time, a resource of that type and name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // only the resource table is read here
public class HandwrittenResourceIdsTest {
    private static final Class<?>[] HANDWRITTEN = {
            com.taltato.common.widgets.R.class, com.taltato.cardclient.R.class, com.taltato.cardwidget.R.class,
            androidx.cardview.R.class, nothing.tech.aspectj.R.class};

    @Test
    public void everyHandwrittenIdResolvesToItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> r : HANDWRITTEN) {
            for (Class<?> type : r.getDeclaredClasses()) {
                if (type.getSimpleName().equals("styleable")) continue;
                for (Field f : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                    int id = f.getInt(null);
                    String where = r.getName() + "." + type.getSimpleName() + "." + f.getName();
                    assertEquals(where, type.getSimpleName(), res.getResourceTypeName(id));
                    String name = type.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
                    assertEquals(where, name, res.getResourceEntryName(id));
                    checked++;
                }
            }
        }
        assertEquals(305, checked);
    }
}
