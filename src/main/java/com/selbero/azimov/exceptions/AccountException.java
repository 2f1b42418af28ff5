package com.selbero.azimov.exceptions;

/**
 * Thrown when an account value cannot be set.
 */
public class AccountException extends Exception {

    public AccountException(String message) {
        super(message);
    }
}
