/*
 * Answers whether the network may be used; isAllowed always returns true.
 */
package com.cyritix.loudalarms;

/**
 * Whether the app may use the network for its audio cache. No restriction is configured, so it may.
 */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    static boolean isAllowed() {
        return true;
    }
}
