package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stands in for Glide's obfuscated module interface: the hook that applies options to the builder.
 */
public interface a {
    void a(f_2 builder);
}
