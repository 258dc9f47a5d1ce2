/*
 * Holds one lookup-table bitmap together with its name, gray flag and numeric id. The constructor
 * sets every field and the class only reads them after that.
 */
package com.taltato.common.api.googlefilter.activities;

import android.graphics.Bitmap;

public final class LookupTable {
    private final String name;
    private final boolean gray;
    private final int id;

    private Bitmap lutBitmap;

    public LookupTable(String name, boolean gray, int id, Bitmap lutBitmap) {
        this.name = name;
        this.gray = gray;
        this.id = id;
        this.lutBitmap = lutBitmap;
    }

    public String getName() {
        return name;
    }

    public boolean isGray() {
        return gray;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // Leaves the bitmap out, so logging an instance prints only the three plain fields.
        return "LookupTable{" +
                "name='" + name + '\'' +
                ", gray=" + gray +
                ", id=" + id +
                '}';
    }

    public Bitmap getLutBitmap() {
        return lutBitmap;
    }
}
