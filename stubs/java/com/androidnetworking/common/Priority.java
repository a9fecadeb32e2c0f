package com.androidnetworking.common;

/**
 * Stand-in for the Fast Android Networking library's request priority (see AndroidNetworking).
 */
public enum Priority {
    LOW
}
