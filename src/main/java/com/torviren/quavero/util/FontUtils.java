package com.torviren.quavero.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class FontUtils {

    /** Shows every item title of the menu (or submenu) in the font asset fontName. */
    public static void applyFont(Menu menu, Context context, String fontName) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle() != null) {
                item.setTitle(CustomTypefaceSpan.applyFont(context, item.getTitle(), fontName));
            }
        }
    }
}
