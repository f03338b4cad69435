package com.mivorio.dev717264.app887919;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide configuration.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * {@inheritDoc}
     * @see com.bumptech.glide.d.a_2#a(com.bumptech.glide.GlideBuilder)
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 favours full colour and alpha at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
