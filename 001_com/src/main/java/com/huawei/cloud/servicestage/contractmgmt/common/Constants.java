/*
 * Shared naming constants for generated schemas, enums and packages, plus the path separator.
 */
package com.huawei.cloud.servicestage.contractmgmt.common;

import java.io.File;

public class Constants {
    public static final String SCHEMA_NAME_DELIMITER = "&";
    public static final String SCHEMA_NAME_CONCAT = "_";
    public static final String CLASS_NAME_CONCAT = ".";
    public static final String DEFAULT_SCHEMA_NAME = "MySchema";
    public static final String DEFAULT_ENUM_NAME = "Enum";
    public static final String DEFAULT_PACKAGE_NAME = "generated";
    public static final String NULL_NAME = "Null";

    /**
     * Taken from the running platform, so "/" on Unix-like systems and "\" on Windows.
     */
    public static final String PATH_SEPERATOR = File.separator;
}
