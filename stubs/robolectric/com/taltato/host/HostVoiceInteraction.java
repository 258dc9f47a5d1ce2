/*
 * Host stand-in: the system's answer to Activity.isVoiceInteractionRoot (ActivityClient.isRootVoiceInteraction).
 * On a device an activity that a voice interaction session starts gets a voice interactor and is the root of its
 * voice task. Here the activity that holds a voice interactor (a test or the launcher gives it one, as the
 * session does: ShadowActivity.initializeVoiceInteractor) is answered as that root; any other is not.
 */
package com.taltato.host;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityThread;
import android.os.IBinder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ActivityClient.class, isInAndroidSdk = false)
public class HostVoiceInteraction {

    @Implementation
    protected boolean isRootVoiceInteraction(IBinder token) {
        Activity activity = ActivityThread.currentActivityThread().getActivity(token);
        return activity != null && activity.getVoiceInteractor() != null;
    }
}
