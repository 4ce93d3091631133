/*
 * Only SEEK_TO can ever be reported as supported, and only while getDuration is positive; any
 * other feature gives false.
 */
package com.cyritix.loudalarms;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of AudioService, which tells what the source it plays allows.
 */
class AudioPlayer extends MediaPlayer {
    /**
     * Seeking needs a known duration, which a live stream lacks.
     */
    boolean supports(PlayerFeature.Feature feature) {
        return feature == PlayerFeature.Feature.SEEK_TO && getDuration() > 0;
    }
}
