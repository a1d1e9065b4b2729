/*
 * A Toolbar subclass that adds no behaviour; its three constructors pass straight to Toolbar, so
 * it can be created in code or inflated from layout XML with attributes and a default style.
 */
package com.solvalor.barcelona;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The app's action bar; lives inside a {@link BarcelonaToolbarContainer}.
 */
public class BarcelonaToolbar extends Toolbar {
    public BarcelonaToolbar(Context context) {
        super(context);
    }

    public BarcelonaToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarcelonaToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
