package com.torviren.quavero;

/**
 * One drawer entry. A null or empty title makes DrawerMenuAdapter draw it as a divider, and then
 * iconRes is ignored.
 */
class DrawerMenuItem {

    public String title;
    public int iconRes;

    DrawerMenuItem(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
