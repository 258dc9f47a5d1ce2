/*
 * Supplies the generic set of setting restrictions. defineRestrictions, an override of
 * BaseRestrictionBuilder, appends seven Restriction trees to the inherited restrictions list, and
 * each tree comes from one private create method. Each tree is a parent Restriction with type 0
 * and a trigger value, sometimes given setLimitMode, setLimitCameraId or setLimitPlatform values,
 * that holds child Restrictions carrying an enable flag and their own values. Nothing is cached:
 * every call to a create method builds new objects and reads flags and camera ids at that moment.
 */
package com.taltato.common.setting;

import com.taltato.common.utils.ProductConfig;

public class GenericProductRestrictionBuilder extends BaseRestrictionBuilder {

    @Override
    protected void defineRestrictions() {
        // The list receives the seven trees in the order of these calls, one new tree per call.
        restrictions.add(createVideoBeautyRestriction());
        restrictions.add(createHDRRestriction());
        restrictions.add(createSlowMotionQualityRestriction());
        restrictions.add(createVideoSHDRRestriction());
        restrictions.add(createVideoNightRestriction());
        restrictions.add(createVideoSuperEISRestriction());
        restrictions.add(createHighPictureSize());
    }

    private Restriction createVideoBeautyRestriction() {
        return new Restriction(41)
                .setType(0)
                .setValues("on")
                .setRestrictions(new Restriction(37)
                        .setEnable(false)
                        .setValues("off"));
    }

    private Restriction createHDRRestriction() {
        return new Restriction(4)
                .setType(0)
                .setValues("on")
                .setRestrictions(new Restriction(7)
                        .setLimitPlatform("sprd")
                        .setEnable(false)
                        .setValues("off"));
    }

    /**
     * The setLimitMode argument 11 is the same number as ModeIndex.SLOW_MOTION_ID, and this
     * parent's trigger value is "8" rather than "on".
     */
    private Restriction createSlowMotionQualityRestriction() {
        return new Restriction(63)
                .setType(0)
                .setValues("8")
                .setLimitMode(11)
                .setRestrictions(new Restriction(64)
                        .setEnable(false)
                        .setValues("120"));
    }

    private Restriction createVideoSHDRRestriction() {
        // Two disabled children, keyed 50 and 15, are passed here, whereas the Pong builder's
        // matching tree passes only the 50 child.
        return new Restriction(60)
                .setType(0)
                .setValues("on")
                .setLimitMode(5)
                .setRestrictions(new Restriction(50)
                                .setEnable(false)
                                .setValues("30"),
                        new Restriction(15)
                                .setEnable(false)
                                .setValues("6"));
    }

    private Restriction createVideoNightRestriction() {
        // Of the three children only the one keyed 0 is enabled, and its values come from
        // SettingApplier.NIGHT_SUPPORT_FLASH_MODE rather than a literal.
        return new Restriction(45)
                .setType(0)
                .setValues("on")
                .setLimitMode(5)
                .setRestrictions(new Restriction(50)
                                .setEnable(false)
                                .setValues("30"),
                        new Restriction(15)
                                .setEnable(false)
                                .setValues("6"),
                        new Restriction(0)
                                .setEnable(true)
                                .setValues(SettingApplier.NIGHT_SUPPORT_FLASH_MODE));
    }

    private Restriction createVideoSuperEISRestriction() {
        // Camera ids 0, 2 and 4 are passed to setLimitCameraId.
        // ProductConfig.isVideoSuperEis60FpsSupport is read when this method runs: when it is
        // false a disabled Restriction 50 with "30" is the second argument, and when it is true
        // null takes that place, so setRestrictions receives the child 15 and a null.
        return new Restriction(96)
                .setType(0)
                .setValues("on")
                .setLimitMode(5)
                .setLimitCameraId(0, 2, 4)
                .setRestrictions(new Restriction(15)
                                .setEnable(false)
                                .setValues("6"),
                        !ProductConfig.isVideoSuperEis60FpsSupport ? new Restriction(50)
                                .setEnable(false).setValues("30") : null);
    }

    private Restriction createHighPictureSize() {
        // Limit mode 0 matches ModeIndex.PHOTO_ID, and Utils.getWideAngleCameraId() is called
        // while the tree is built, so the camera id list is fixed when defineRestrictions runs.
        return new Restriction(54)
                .setType(0)
                .setValues("on")
                .setLimitMode(0)
                .setLimitCameraId(0, Utils.getWideAngleCameraId())
                .setRestrictions(new Restriction(42)
                        .setEnable(false)
                        .setForceVisible(true)
                        .setValues("4:3"));
    }
}
