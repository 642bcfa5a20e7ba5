/*
 * Drawable and string resource ids for one dropdown row.
 */
package com.torviren.quavero.summary;

class IconLabelItem {
    int iconRes;
    int labelRes;

    public IconLabelItem(int iconRes, int labelRes) {
        this.iconRes=iconRes;
        this.labelRes = labelRes;
    }
}
