/*
 * Callback for a drawer row click; it receives the clicked view and that row's adapter position.
 */
package com.torviren.quavero;

import android.view.View;

public interface MenuItemClickListener {
    void onMenuItemClick(View view, int position);
}
