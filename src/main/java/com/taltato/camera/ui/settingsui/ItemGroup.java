/*
 * Lets a list report a position's group heading text and whether that position starts a group.
 */
package com.taltato.camera.ui.settingsui;

interface ItemGroup {
    String groupText(int position);

    boolean isGroupFirst(int position);
}
