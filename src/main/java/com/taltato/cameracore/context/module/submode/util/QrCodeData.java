/*
 * Plain mutable holder for one detected code: where its icon sits on screen, which kind of code it
 * is, and an int format.
 */
package com.taltato.cameracore.context.module.submode.util;

import android.graphics.Rect;

public class QrCodeData {
    /**
     * icon在屏幕的显示位置
     */
    private Rect iconRect;

    /**
     * 类型
     */
    private QrCodeType qrCodeType;

    /**
     * 格式
     */
    private int format;

    /**
     * Being private, this constructor keeps code outside this class from creating instances with
     * new.
     */
    private QrCodeData() {

    }

    public Rect getIconRect() {
        return iconRect;
    }

    public void setIconRect(Rect iconRect) {
        this.iconRect = iconRect;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public QrCodeType getQrCodeType() {
        return qrCodeType;
    }

    public void setQrCodeType(QrCodeType qrCodeType) {
        this.qrCodeType = qrCodeType;
    }

    /**
     * Splits codes into QR and bar codes, with QR also covering multi-code, eSIM and URL cases.
     */
    public enum QrCodeType {
        QR_CODE_MULTI,
        QR_CODE_ESIM,
        QR_CODE_URL,
        QR_CODE_STRING,
        QR_CODE_NUMBER,
        BAR_CODE_STRING,
        BAR_CODE_NUMBER,
    }
}
