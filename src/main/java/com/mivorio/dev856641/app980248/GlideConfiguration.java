package com.mivorio.dev856641.app980248;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 favours 32-bit colour with alpha over smaller formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
