/*
 * Glide module that makes bitmaps decode as 32-bit ARGB_8888 instead of a lower-memory format, and
 * registers no extra components.
 */
package com.caldedex.lagukeroncong;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Each pixel then takes four bytes and keeps its alpha channel and full color.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }

}
