package com.dorvitra.index.custom;

public enum ReferredType {
    Copied, Linked, Inline, None;

    // Case-insensitive lookup, since the constant names are mixed case
    public static ReferredType getEnum(String enumValue) {
        for (ReferredType type : values()) {
            if (type.name().equalsIgnoreCase(enumValue)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No ReferredType constant for : " + enumValue);
    }
}
