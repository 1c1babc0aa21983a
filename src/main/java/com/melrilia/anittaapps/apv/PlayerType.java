package com.melrilia.anittaapps.apv;

/**
 * The player implementation the audio screens ask AudioService for.
 */
public enum PlayerType {
    STREAM
}
