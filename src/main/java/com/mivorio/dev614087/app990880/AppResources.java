package com.mivorio.dev614087.app990880;

final class AppResources {

    static final class StyleableAttrs {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
