/*
 * Names text properties; get returns the strings entry with the constant's name.
 */
package com.solvalor.barcelona.propertyManager;

public enum StringRef {
    PROPERTY_NAME,
    PROPERTY_SHORT_NAME,
    PAPER_TYPE,
    PAPER_WEBSITE_HOST;

    public String get() {
        return PropertyManager.sharedInstance().lookUpKey(this);
    }
}
