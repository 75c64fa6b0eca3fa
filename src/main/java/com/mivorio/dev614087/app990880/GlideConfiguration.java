package com.mivorio.dev614087.app990880;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 mBuilder) {
        // Decodes images at full 32-bit colour rather than a smaller format.
        mBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
