/*
 * Exposes the AspectRatioImageView styleable array under a fixed name, so views can read its
 * attributes by index.
 */
package com.mivorio.dev717264.app887919;

/**
 * Resource ids that views read by index.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class Styleables {
        /** 0 dimensionFlags (1 = width, 2 = height), 1 heightRatio, 2 parentId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
