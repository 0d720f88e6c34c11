package com.bellenex.songs.zahrahits;

/**
 * The attribute arrays of the app's own views, as aapt generates them from res/values/attrs.xml.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
