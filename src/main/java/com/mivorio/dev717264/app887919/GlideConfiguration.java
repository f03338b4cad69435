/*
 * Glide module that sets decoding to prefer ARGB_8888 bitmaps and registers no components of its
 * own.
 */
package com.mivorio.dev717264.app887919;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration.
 */
public class GlideConfiguration implements GlideModule {
    /**
     * {@inheritDoc}
     * @see com.bumptech.glide.module.GlideModule#applyOptions(Context, GlideBuilder)
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty: no loaders or decoders are added to Glide.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
