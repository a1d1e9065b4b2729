package com.solvalor.barcelona;

import android.view.MenuItem;

import com.mindsea.library.logging.Log;

/**
 * Takes the menu item clicks that a screen does not handle itself; it notes them in the log.
 */
public class MenuItemClickHandler {
    public void menuItemClicked(final MenuItem menuItem) {
        // The click is only logged and has no other effect.
        Log.d("Menu item clicked: %s (id %d)", menuItem.getTitle(), menuItem.getItemId());
    }
}
