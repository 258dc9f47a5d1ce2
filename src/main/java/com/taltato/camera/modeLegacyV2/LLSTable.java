/*
 * Holds three fixed int-to-long lookup tables. A static block fills them once, when the class is
 * first loaded. Callers read them directly through the public static fields, and the empty
 * constructor gives instances no state of their own.
 */
package com.taltato.camera.modeLegacyV2;

import android.util.SparseLongArray;

public class LLSTable {
    public LLSTable() {
    }

    /**
     * Each table keeps its keys sorted, and its values never go down as the keys rise.
     */
    public static final SparseLongArray mainLLSTable = new SparseLongArray();
    public static final SparseLongArray uwLLSTable = new SparseLongArray();
    public static final SparseLongArray frontLLSTable = new SparseLongArray();

    static {
        // Keys come in pairs that share one value, as 390 and 395 both give 66666670. In each
        // table the final key, 900, repeats the value of the key before it.
        mainLLSTable.put(390, 66666670L);
        mainLLSTable.put(395, 66666670L);
        mainLLSTable.put(410, 100000000L);
        mainLLSTable.put(415, 100000000L);
        mainLLSTable.put(440, 130000000L);
        mainLLSTable.put(441, 130000000L);
        mainLLSTable.put(460, 200000000L);
        mainLLSTable.put(900, 200000000L);

        uwLLSTable.put(430, 66666670L);
        uwLLSTable.put(431, 66666670L);
        uwLLSTable.put(480, 80000000L);
        uwLLSTable.put(482, 80000000L);
        uwLLSTable.put(520, 100000000L);
        uwLLSTable.put(521, 100000000L);
        uwLLSTable.put(530, 150000000L);
        uwLLSTable.put(900, 150000000L);

        frontLLSTable.put(315, 70000000L);
        frontLLSTable.put(320, 70000000L);
        frontLLSTable.put(330, 80000000L);
        frontLLSTable.put(335, 80000000L);
        frontLLSTable.put(345, 90000000L);
        frontLLSTable.put(350, 90000000L);
        frontLLSTable.put(365, 100000000L);
        frontLLSTable.put(395, 100000000L);
        frontLLSTable.put(415, 110000000L);
        frontLLSTable.put(470, 110000000L);
        frontLLSTable.put(480, 120000000L);
        frontLLSTable.put(900, 120000000L);
    }
}
