/*
 * Names the two choices for remote tracks; the enum has no behaviour of its own.
 */
package com.mivorio.dev717264.app887919;

/**
 * How remote podcast tracks are played: streamed at once, or downloaded to the cache first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
