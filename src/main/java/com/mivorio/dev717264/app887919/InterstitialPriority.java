/*
 * Holds the priority constants returned by InterstitialHelperBase.getPriority(); NONE is the only
 * one.
 */
package com.mivorio.dev717264.app887919;

/**
 * Priorities of the interstitial helpers.
 */
public final class InterstitialPriority {
    /** The helper never shows an interstitial. */
    public static final int NONE = 0;

    private InterstitialPriority() {
    }
}
