/*
 * Walks a compiled XML resource with a pull parser and, for each start tag whose simple name is
 * one of five preference classes in this package, builds that preference from the tag's attributes
 * and hands it to the listener. Tags with any other name are skipped. The key of every created
 * preference is recorded, and once all five size-related keys have been seen, the listener is told
 * once that the first section is done. mAttrs is shared state: inflate sets it before any
 * construction, and each constructor reads the attributes of the tag the parser is currently on.
 */
package com.taltato.common.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import com.taltato.common.setting.DataDepot;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceInflater {
    private static final String PACKAGE_NAME = PreferenceInflater.class
            .getPackage().getName();
    /**
     * These keys make up the first phase; onFirstSectionInflateDone waits until all of them have
     * been inflated.
     */
    private static final String sizeKeys[] = { "pref_camera_picturesize_key", "pref_camera_picture_aspect_ratio_key",
            "pref_video_quality_key",
            "pref_time_lapse_quality_key",
            "pref_camera_high_picture_size_key"
    };

    private Context mContext;
    private DataDepot mPreferences;
    private AttributeSet mAttrs;
    private PreferenceInflaterListener mListener;
    /**
     * Stays set for the life of this inflater, so a second inflate call never fires the
     * first-phase callback again.
     */
    private boolean firstPhaseDoneNotified = false;

    private Set<String> mAddedKeySets;
    private Set<String> mFirstPhaseKeySets;


    public PreferenceInflater(Context context, DataDepot preferences, PreferenceInflaterListener listener) {
        mContext = context;
        mPreferences = preferences;
        mListener = listener;
        mAddedKeySets = new HashSet<String>();
        mFirstPhaseKeySets = new HashSet<String>();
        Collections.addAll(mFirstPhaseKeySets, sizeKeys);
    }

    /**
     * Matches the unqualified tag name against each supported class. Any other tag, such as a
     * grouping element, gives null.
     */
    private CameraPreference newPreference(String name) {
        String fullName = PACKAGE_NAME + "." + name;
        if (fullName.equals(IconListPreference.class.getName())) {
            return new IconListPreference(mContext, mPreferences, mAttrs);
        } else if (fullName.equals(CameraModePreference.class.getName())) {
            return new CameraModePreference(mContext, mPreferences, mAttrs);
        } else if (fullName.equals(ListPreference.class.getName())) {
            return new ListPreference(mContext, mPreferences, mAttrs);
        } else if (fullName.equals(ProgressPreference.class.getName())) {
            return new ProgressPreference(mContext, mPreferences, mAttrs);
        } else if (fullName.equals(CommonPreference.class.getName())) {
            return new CommonPreference(mContext, mPreferences, mAttrs);
        }

        return null;
    }

    public void inflate(int resId) {
        Resources res = mContext.getResources();
        XmlResourceParser parser = res.getXml(resId);
        // The attribute set is a live view of the parser, so it always describes the current tag
        // and needs no refresh per tag.
        mAttrs = Xml.asAttributeSet(parser);
        try {
            while (true) {
                int next = parser.next();
                switch (next) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        CameraPreference preference = newPreference(tag);
                        if (preference == null ) {
                            // Skipping an unknown tag jumps straight to the next parser event; a
                            // start tag can never be END_DOCUMENT, so the check below is not
                            // missed.
                            continue;
                        }
                        mAddedKeySets.add(preference.mKey);
                        if (null != mListener) {
                            mListener.dispatchGrouping(preference);
                            // The check runs only when a first-phase key arrives, so the callback
                            // fires at the moment the last missing size key is added. Duplicate
                            // keys collapse in the set and do not count twice.
                            if (!firstPhaseDoneNotified && (mFirstPhaseKeySets.contains(preference.mKey) && isFirstPhaseDone())) {
                                mListener.onFirstSectionInflateDone();
                                firstPhaseDoneNotified = true;
                            }
                        }
                        break;
                }
                if (next == XmlPullParser.END_DOCUMENT) {
                    return;
                }
            }
        } catch (XmlPullParserException ex) {
            // Both parser failures become the unchecked InflateException, and the finally block
            // still closes the parser.
            throw new InflateException(ex);
        } catch (IOException ex) {
            throw new InflateException(parser.getPositionDescription(), ex);
        } finally {
            parser.close();
        }
    }

    private boolean isFirstPhaseDone() {
        return this.mAddedKeySets.containsAll(this.mFirstPhaseKeySets);
    }

    /**
     * dispatchGrouping is called for every created preference, and always before the first-phase
     * check for that same preference.
     */
    public interface PreferenceInflaterListener {
        void onFirstSectionInflateDone();
        void dispatchGrouping(CameraPreference preference);
    }
}
