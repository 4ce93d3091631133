/*
 * Holds only the Feature enum; the private constructor keeps the outer class from being
 * instantiated.
 */
package com.cyritix.loudalarms;

/**
 * Features that a player may or may not support for the source it plays.
 */
final class PlayerFeature {
    enum Feature { SEEK_TO }

    private PlayerFeature() {
    }
}
