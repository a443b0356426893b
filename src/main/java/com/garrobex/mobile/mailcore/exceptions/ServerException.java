/*
 * Unchecked exception carrying a server error code and detail; DeleteRowHandler and
 * ImageCacheHandler rethrow it unwrapped, while wrapping other failures in RuntimeException.
 */
package com.garrobex.mobile.mailcore.exceptions;

public class ServerException extends RuntimeException {
    private final String errorCode;
    private final String errorDetail;

    public ServerException(String errorMessage, String errorCode, String errorDetail) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
