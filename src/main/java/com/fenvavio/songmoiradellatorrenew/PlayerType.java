/*
 * Holds one constant, so values() has one entry and ordinal() is always 0.
 */
package com.fenvavio.songmoiradellatorrenew;

/**
 * How AudioService plays a track. STREAM is ordinal 0, the PLAYER_TYPE value every intent carries.
 */
public enum PlayerType {
    STREAM
}
