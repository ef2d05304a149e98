package com.huawei.cloud.file.util;

/**
 * Holds the command names sent in the "cmd" field of BaseAPI JSON bodies.
 */
public class ApiCommands {
    //get the file upload address 
    public static final Object getUploadAddrCommand = "bapi.file.getuploadaddr";

}
