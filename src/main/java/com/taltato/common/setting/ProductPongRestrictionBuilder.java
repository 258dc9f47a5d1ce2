/*
 * Supplies the restriction set that RestrictionBuilderFactory picks when ProductConfig reports
 * ProductName.P22111. defineRestrictions appends seven Restriction trees to the inherited list,
 * each built by a private create method. The trees use the same keys as
 * GenericProductRestrictionBuilder, but the ones keyed 60 and 96 carry fewer children, and the 96
 * tree has no camera id limit and no ProductConfig check.
 */
package com.taltato.common.setting;

public class ProductPongRestrictionBuilder extends BaseRestrictionBuilder {

    @Override
    protected void defineRestrictions() {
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

    private Restriction createSlowMotionQualityRestriction() {
        // Trigger value "8" with limit mode 11, the same number as ModeIndex.SLOW_MOTION_ID; the
        // child keyed 64 is disabled with "120".
        return new Restriction(63)
                .setType(0)
                .setValues("8")
                .setLimitMode(11)
                .setRestrictions(new Restriction(64)
                        .setEnable(false)
                        .setValues("120"));
    }

    private Restriction createVideoSHDRRestriction() {
        // Only the disabled Restriction 50 child with "30" is passed here, with no child keyed 15
        // beside it.
        return new Restriction(60)
                .setType(0)
                .setValues("on")
                .setLimitMode(5)
                .setRestrictions(new Restriction(50)
                        .setEnable(false)
                        .setValues("30"));
    }

    private Restriction createVideoNightRestriction() {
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
        // No setLimitCameraId call and no feature-flag check: the single disabled child 15 with
        // "6" is attached every time this runs.
        return new Restriction(96)
                .setType(0)
                .setValues("on")
                .setLimitMode(5)
                .setRestrictions(new Restriction(15)
                                .setEnable(false)
                                .setValues("6"));
    }

    private Restriction createHighPictureSize() {
        // The camera id list includes Utils.getWideAngleCameraId(), which is called each time this
        // method builds the tree.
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
