package com.branerix.db.utils.exception;

/**
 * Checked exception of the model APIs
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
