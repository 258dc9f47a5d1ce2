/*
 * Mutable holder for one filter entry: name, value, rect and effect id. FilterGridLayout uses the
 * name as a child's content description and the rect as its layout bounds.
 */
package com.taltato.camera.ui.glui;

import android.graphics.Rect;

/**
 * 标签实体类
 */
public class FilterViewItem {

    private String name;
    private String value;
    private Rect rect;
    private int effectId;

    /**
     * This constructor leaves effectId at 0.
     */
    public FilterViewItem(String mName, String mValue, Rect mRect) {
        this.name = mName;
        this.value = mValue;
        this.rect = mRect;
    }

    public FilterViewItem(String Name, String Value, Rect Rect, int EffectId) {
        this.name = Name;
        this.value = Value;
        this.rect = Rect;
        this.effectId = EffectId;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Rect getRect() {
        return rect;
    }

    public int getEffectId() {
        return effectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String mValue) {
        this.value = mValue;
    }

    /**
     * The Rect is stored by reference. The grid reads it again on its next onLayout.
     */
    public void setRect(Rect mRect) {
        this.rect = mRect;
    }

    public void setEffectId(int EffectId) {
        this.effectId = EffectId;
    }

    @Override
    public String toString() {
        return "Item{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", rect=" + rect +
                ", effectId=" + effectId +
                '}';
    }
}
