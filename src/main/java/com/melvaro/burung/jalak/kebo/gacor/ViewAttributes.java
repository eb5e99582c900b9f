package com.melvaro.burung.jalak.kebo.gacor;

/**
 * The styleables of the app's custom views.
 */
public class ViewAttributes {

    public static class AppStyleables {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
