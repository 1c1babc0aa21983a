package com.melrilia.anittaapps.apv;

/**
 * Told on the main thread what a file's tags hold; null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
