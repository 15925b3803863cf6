package dev.brivezo.commander.common;

/** The value shape of a single {@link SettingDescriptor}. */
public enum SettingType {
    /** True or false. */
    BOOLEAN,
    /** Whole number, optionally bounded by min/max. */
    INTEGER,
    /** Free-form text. */
    STRING,
    /** One of a fixed set of options. */
    ENUM,
    /** Filesystem path. */
    FILE
}
