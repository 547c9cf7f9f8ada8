package com.mivorio.dev856641.app980248;

/**
 * Attribute arrays read by the app's own views.
 */
final class ViewAttributes {

    static final class Styleable {
        /**
         * Index 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio: the declare-styleable's
         * attribute names sort in that order.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
