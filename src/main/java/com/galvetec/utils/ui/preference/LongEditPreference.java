/*
 * Edit-text preference for a signed long with optional bounds taken from XML attributes. The
 * constructor resolves min, max, default and two check flags by name and hands the default to the
 * base class as a string. isValidInputText accepts input only when it parses as a long and lies
 * within each bound whose flag is set. getInputType returns a signed-number input type.
 */
package com.galvetec.utils.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;

import com.galvetec.utils.ui.UiUtility;

public class LongEditPreference
        extends EditTextPreferenceDialog {

    private final long mMin;
    private final long mMax;
    private final boolean mIsCheckMin;
    private final boolean mIsCheckMax;

    /**
     * With chk_min true and min 10, "5" is rejected and "10" passes; with both flags false, any
     * parseable long, negatives included, passes. Empty, non-numeric or out-of-long-range text
     * throws NumberFormatException and is rejected.
     */
    @Override
    protected boolean isValidInputText(final String input) {
        try {
            long value = Long.valueOf(input);
            if (mIsCheckMin) {
                if (value < mMin) {
                    return false;
                }
            }
            if (mIsCheckMax) {
                if (value > mMax) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public LongEditPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        int[] clsAttrIds = UiUtility
                .getResourceDeclareStyleableIntArray(context, "UtilsLongEditPreference");
        // Numbers are read as strings and parsed, so an unset attr (null string) or a malformed
        // one throws NumberFormatException, which is caught and leaves that value at 0.
        TypedArray attributes = context.obtainStyledAttributes(attrs, clsAttrIds);
        long prefMin = 0;
        long prefMax = 0;
        long prefDef = 0;
        boolean isPrefCheckMin = false;
        boolean isPrefCheckMax = false;
        if (clsAttrIds != null) {
            for (int i = 0; i < clsAttrIds.length; i++) {
                int variableId = UiUtility.getResourceIdByName(context,
                        context.getPackageName() + ":utils_long_edit_preference_min",
                        "attr");
                if (variableId == clsAttrIds[i]) {
                    try {
                        prefMin = Long.parseLong(attributes.getString(i));
                        continue;
                    } catch (NumberFormatException e) {
                        // Ignore if the input is invalid.
                        continue;
                    }
                }
                variableId = UiUtility.getResourceIdByName(context,
                        context.getPackageName() + ":utils_long_edit_preference_max",
                        "attr");
                if (variableId == clsAttrIds[i]) {
                    try {
                        prefMax = Long.parseLong(attributes.getString(i));
                        continue;
                    } catch (NumberFormatException e) {
                        // Ignore if the input is invalid.
                        continue;
                    }
                }
                variableId = UiUtility.getResourceIdByName(context,
                        context.getPackageName() + ":utils_long_edit_preference_def",
                        "attr");
                if (variableId == clsAttrIds[i]) {
                    try {
                        prefDef = Long.parseLong(attributes.getString(i));
                        continue;
                    } catch (NumberFormatException e) {
                        // Ignore if the input is invalid.
                        continue;
                    }
                }
                variableId = UiUtility.getResourceIdByName(context,
                        context.getPackageName() + ":utils_long_edit_preference_chk_min",
                        "attr");
                if (variableId == clsAttrIds[i]) {
                    // Both flags default to false, so a bound is ignored unless its flag is
                    // enabled in XML.
                    isPrefCheckMin = attributes.getBoolean(i,  false);
                    continue;
                }
                variableId = UiUtility.getResourceIdByName(context,
                        context.getPackageName() + ":utils_long_edit_preference_chk_max",
                        "attr");
                if (variableId == clsAttrIds[i]) {
                    isPrefCheckMax = attributes.getBoolean(i,  false);
                    continue;
                }
            }
        }
        mMin = prefMin;
        mMax = prefMax;
        mIsCheckMin = isPrefCheckMin;
        mIsCheckMax = isPrefCheckMax;

        attributes.recycle();

        // The default reaches the base class as text; for example, def 0 becomes "0".
        setDefValue(String.valueOf(prefDef));
    }

    @Override
    protected int getInputType() {
        // The signed flag lets a leading minus be typed.
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
