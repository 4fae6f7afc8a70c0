/*
 * Holds one app entry's name, package name and icon, with the icon either as a Drawable or as
 * stored PNG bytes; each constructor sets only one of the two, so the other getter returns null.
 */
package com.telsavik.applocklite.model;

import android.graphics.drawable.Drawable;

/**
 * This model class is responsible for holding the records such as app name, icon etc.
 */
public class AppListModel {
    private String name;
    Drawable icon;
    private String packName;

    public AppListModel(String name, Drawable icon, String packName) {
        this.name = name;
        this.icon = icon;
        this.packName = packName;
    }

    byte[] bytes;

    public AppListModel(String name, byte[] bytes, String packName) {
        this.name = name;
        this.bytes = bytes;
        this.packName = packName;
    }

    public String getPackName() {
        return this.packName;
    }

    public String getName() {
        return this.name;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public byte[] getBytes() {
        return this.bytes;
    }
}
