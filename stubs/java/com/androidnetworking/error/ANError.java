package com.androidnetworking.error;

/**
 * Stand-in for the Fast Android Networking library's error (see AndroidNetworking): what failed,
 * as its message.
 */
public class ANError extends Exception {
    public ANError(String message) {
        super(message);
    }
}
