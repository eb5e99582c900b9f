package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Context;
import android.util.TypedValue;

public class ThemeUtils {

    /**
     * Returns the colour that the context's theme gives the attribute.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at a colour resource yields the colour
        // itself.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
