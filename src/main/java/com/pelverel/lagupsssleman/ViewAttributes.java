package com.pelverel.lagupsssleman;

/** The attribute sets that this app's custom views read. */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** 0 adjust (1 width, 2 height), 1 heightRatio, 2 referenceView, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
