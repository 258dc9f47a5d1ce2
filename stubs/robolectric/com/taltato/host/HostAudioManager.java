/*
 * Host stand-in: the device's audio parameter interface behind AudioManager.setParameters. The device's audio
 * HAL takes "key=value" pairs separated by ';', with or without a ';' after the last one; Robolectric's own
 * AudioManager shadow takes only a list that ends with ';'. This one accepts both forms and keeps the pairs in
 * the shadow's parameters (getParameter reads them back). Audio focus stays with Robolectric's shadow.
 */
package com.taltato.host;

import android.media.AudioManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class HostAudioManager extends ShadowAudioManager {
    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        if (keyValuePairs != null && !keyValuePairs.isEmpty() && !keyValuePairs.endsWith(";")) {
            keyValuePairs = keyValuePairs + ";";
        }
        super.setParameters(keyValuePairs);
    }
}
