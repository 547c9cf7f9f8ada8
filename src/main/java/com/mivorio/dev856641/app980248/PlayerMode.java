/*
 * Has a single constant, so every remote track is streamed.
 */
package com.mivorio.dev856641.app980248;

/**
 * How the player gets a remote track: STREAM plays it from the network.
 */
public enum PlayerMode {
    STREAM
}
