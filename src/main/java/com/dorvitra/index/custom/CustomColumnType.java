/*
 * Custom column kinds; getEnum matches constant names exactly, through valueOf.
 */
package com.dorvitra.index.custom;

public enum CustomColumnType {
    Number, Star, Comment, Bool, Custom, Button;

    public static CustomColumnType getEnum(String enumValue) {
        return valueOf(enumValue);
    }
}
