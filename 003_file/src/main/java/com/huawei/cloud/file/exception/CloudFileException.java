/*
 * Defines the checked exception the upload code throws, which carries an integer code beside a
 * message. The 2xx to 5xx constants match HTTP status values, while 600 and the 700, 900 and 999
 * groups are client-side codes. For example, the request builders throw code 700 when URL-encoding
 * the service token fails. Callers read getCode to choose how to handle the failure.
 */
package com.huawei.cloud.file.exception;

/**
 * 返回错误码。
 * 
 */
public class CloudFileException extends Exception {
    public static final int _200_OK = 200;
    public static final int _201_MORE_CONTENT_REQUIRED = 201;
    public static final int _206_PARTIAL_CONTENT = 206;
    public static final int _302_FOUND = 302;
    public static final int _304_NOT_MODIFIED = 304;
    
    public static final int _400_BAD_REQUEST = 400;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _405_METHOD_NOT_ALLOWED = 405;
    public static final int _409_CONFLICT = 409;
    public static final int _421_TOO_MANY_REQUESTS = 421;
    
    public static final int _500_INTERNAL_SERVER_ERROR = 500;
    public static final int _501_NOT_IMPLEMENTED = 501;
    public static final int _503_SERVICE_UNAVAILABLE = 503;
    public static final int _507_INSUFFICIENT_STORAGE = 507;
    public static final int _600_UNKNOWN_ERROR = 600;
    
    public static final int _700_UNSUPPORTED_ENCODING_ERROR = 700;
    public static final int _701_JSON_PARSE_ERROR = 701;
    public static final int _702_UPLOAD_SKIP_ERROR = 702;
    public static final int _703_CHUNK_READ_ERROR = 703;
    public static final int _704_FAST_SCAN_ERROR = 704;
    public static final int _705_UPLOAD_CHUNK_NOT_COMPLETED = 705;
    public static final int _706_UPLOAD_ADDRESS_NULL_ERROR = 706;
    public static final int _707_CHUNK_OUT_OF_MEMORY_ERROR = 707;
    
    public static final int _900_USER_ABORT_CLIENT_ERROR = 900;
    public static final int _901_IO_ERROR = 901;
    
    public static final int _999_UNKNOWN_CLIENT_ERROR = 999;
    
    /** code */
    private int code = 0;
    /** message */
    private String message = null;

    /**
     * The message is kept in a field and is never passed to the Exception constructor, so
     * Throwable's own detail message stays null.
     */
    public CloudFileException(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Overridden to return the stored field; without it, getMessage and toString would show no
     * message.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
