/*
 * Builds the restriction lists of the generic and Pong product builders and indexes them by
 * setting index, then checks which values each rule allows. byIndex keeps the last restriction for
 * a repeated index, so a duplicate would hide an earlier rule.
 */
package com.taltato.common.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RestrictionBuilderTest {

    private static Map<Integer, Restriction> byIndex(BaseRestrictionBuilder builder) {
        Map<Integer, Restriction> map = new HashMap<>();
        for (Restriction r : builder.build()) {
            map.put(r.getIndex(), r);
        }
        return map;
    }

    @Test
    public void genericBuilderLimitsVideoNightAndShdr() {
        Map<Integer, Restriction> rules = byIndex(new GenericProductRestrictionBuilder());
        Restriction night = rules.get(45);
        // Rule 45 holds the single value "on". Each of its children maps a requested value to one
        // it allows through findSupported.
        assertEquals(Arrays.asList("on"), night.getValues());
        assertEquals(5, night.getLimitMode());
        SparseArray<Restriction> children = night.getRestrictions();
        // video night forces 30 fps and 1080p, and allows only flash off or led
        assertEquals("30", children.get(50).findSupported("60"));
        // The fps child is disabled as well as narrowed.
        assertFalse(children.get(50).getEnable());
        assertEquals("6", children.get(15).findSupported("8"));
        assertEquals("off", children.get(0).findSupported("torch"));
        assertEquals("led", children.get(0).findSupported("led"));
        // SHDR limits both fps and quality
        assertEquals("6", rules.get(60).getRestrictions().get(15).findSupported("8"));
        // HDR turns ZSL off, on sprd only
        assertEquals("sprd", rules.get(4).getRestrictions().get(7).getLimitPlatform());
        assertEquals(Arrays.asList(0, 2, 4), rules.get(96).getLimitCameraId());
    }

    @Test
    public void pongBuilderLeavesShdrQualityFree() {
        Map<Integer, Restriction> rules = byIndex(new ProductPongRestrictionBuilder());
        SparseArray<Restriction> shdr = rules.get(60).getRestrictions();
        assertEquals("30", shdr.get(50).findSupported("60"));
        // There is no child at all under this index, where the generic builder's SHDR rule does
        // have one.
        assertNull(shdr.get(15));
        // super EIS keeps 60 fps on Pong
        assertNull(rules.get(96).getRestrictions().get(50));
        assertEquals("4:3", rules.get(54).getRestrictions().get(42).findSupported("16:9"));
    }
}
