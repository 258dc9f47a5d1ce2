/*
 * Pairs a detected Barcode with the screen rectangle of its icon, plus a hitPoint counter that
 * starts at MAX_HP.
 */
package com.taltato.common;

import android.graphics.Rect;

public class QrCodeData {
    public static final int MAX_HP = 5;

    /**
     * Kinds of scanned content; no field in this class stores one.
     */
    public enum QrCodeType {
        QR_CODE_MULTI,
        QR_CODE_URL,
        QR_CODE_STRING,
        QR_CODE_NUMBER,
        BAR_CODE_STRING,
        BAR_CODE_NUMBER
    }

    private Rect iconRect;

    private Barcode barcode;
    /**
     * Public and mutable; each new instance starts at 5, and no method here changes it.
     */
    public int hitPoint = MAX_HP;
    public QrCodeData(Rect iconRect, Barcode barcode) {
        this.iconRect = iconRect;
        this.barcode = barcode;
    }

    public Rect getIconRect() {
        return iconRect;
    }

    public void setIconRect(Rect iconRect) {
        this.iconRect = iconRect;
    }

    public Barcode getBarcode() {
        return barcode;
    }

    public void setBarcode(Barcode barcode) {
        this.barcode = barcode;
    }

    @Override
    public String toString() {
        return "QrCodeData{" +
                "iconRect=" + iconRect +
                ", barcode=" + barcode +
                ", hitPoint=" + hitPoint +
                '}';
    }



}
