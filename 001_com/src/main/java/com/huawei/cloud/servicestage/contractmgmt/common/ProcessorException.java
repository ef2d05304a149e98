package com.huawei.cloud.servicestage.contractmgmt.common;

/**
 * Raised when a project or contract cannot be read, processed or written.
 */
public class ProcessorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessorException(String message) {
        super(message);
    }

    public ProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
