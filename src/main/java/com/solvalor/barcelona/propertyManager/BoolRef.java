/*
 * Names boolean properties; get reads the value from PropertyManager's bools object.
 */
package com.solvalor.barcelona.propertyManager;

public enum BoolRef {
    WATCHLIST_TITLE_ALL_UPPERCASE;

    public Boolean get() {
        return PropertyManager.sharedInstance().lookUpKey(this);
    }
}
