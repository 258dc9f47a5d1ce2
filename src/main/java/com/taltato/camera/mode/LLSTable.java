/*
 * Holds three static lookup tables, one each for the main, uw and front cameras, that map a
 * lightNum key to an exposure time in nanoseconds. They are filled once, in the static
 * initializer, from the platform flag in ProductConfig.
 */
package com.taltato.camera.mode;

import android.util.SparseLongArray;

import com.taltato.common.utils.ProductConfig;

/**
 * SparseLongArray keeps its keys in ascending order, so each table can be walked in increasing
 * lightNum order with keyAt and valueAt, whatever order the put calls use.
 */
public class LLSTable {
    public static final SparseLongArray mainLLSTable = new SparseLongArray(); // lightNum -> exposure time (ns)
    public static final SparseLongArray uwLLSTable = new SparseLongArray(); // lightNum -> exposure time (ns)
    public static final SparseLongArray frontLLSTable = new SparseLongArray(); // lightNum -> exposure time (ns)

    static {

        // The QCOM tables give the same exposure to pairs of neighbouring keys. For example, 390
        // and 395 both map to 66666670 ns (about 66.7 ms), and 410 and 415 both map to 100000000
        // ns (100 ms). Each table ends at key 900.
        if (ProductConfig.isQCOM) {
            mainLLSTable.put(390, 66666670);
            mainLLSTable.put(395, 66666670);
            mainLLSTable.put(410, 100000000);
            mainLLSTable.put(415, 100000000);
            mainLLSTable.put(440, 130000000);
            mainLLSTable.put(441, 130000000);
            mainLLSTable.put(460, 200000000);
            mainLLSTable.put(900, 200000000);

            uwLLSTable.put(430, 66666670);
            uwLLSTable.put(431, 66666670);
            uwLLSTable.put(480, 80000000);
            uwLLSTable.put(482, 80000000);
            uwLLSTable.put(520, 100000000);
            uwLLSTable.put(521, 100000000);
            uwLLSTable.put(530, 150000000);
            uwLLSTable.put(900, 150000000);

            frontLLSTable.put(315, 70000000);
            frontLLSTable.put(320, 70000000);
            frontLLSTable.put(330, 80000000);
            frontLLSTable.put(335, 80000000);
            frontLLSTable.put(345, 90000000);
            frontLLSTable.put(350, 90000000);
            frontLLSTable.put(365, 100000000);
            frontLLSTable.put(395, 100000000);
            frontLLSTable.put(415, 110000000);
            frontLLSTable.put(470, 110000000);
            frontLLSTable.put(480, 120000000);
            frontLLSTable.put(900, 120000000);
        } else if(ProductConfig.isMTK) {

            // The MTK tables use one key per step and end at Integer.MAX_VALUE, so every int
            // lightNum is at or below the last key. The main table's last value is 200000000 ns
            // (200 ms). When neither platform flag is set, all three tables stay empty.
            mainLLSTable.put(410, 70000000);
            mainLLSTable.put(430, 120000000);
            mainLLSTable.put(460, 180000000);
            mainLLSTable.put(Integer.MAX_VALUE, 200000000);

            uwLLSTable.put(385, 70000000);
            uwLLSTable.put(435, 100000000);
            uwLLSTable.put(475, 180000000);
            uwLLSTable.put(476, 200000000);
            uwLLSTable.put(Integer.MAX_VALUE, 200000000);

            frontLLSTable.put(330, 70000000);
            frontLLSTable.put(345, 80000000);
            frontLLSTable.put(365, 90000000);
            frontLLSTable.put(415, 100000000);
            frontLLSTable.put(480, 110000000);
            frontLLSTable.put(Integer.MAX_VALUE, 120000000);
        }
    }
}
