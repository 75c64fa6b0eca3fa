package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stands in for Glide's obfuscated builder: holds the decode format a module applies.
 */
public class f_2 {
    public DecodeFormat g;
}
