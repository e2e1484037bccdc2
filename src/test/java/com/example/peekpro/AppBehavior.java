package com.example.peekpro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.ShortBehavior;

/** A behaviour named relative to the app package (".AppBehavior"). */
public class AppBehavior extends ShortBehavior {
    /**
     * Has the (Context, AttributeSet) shape used when a behaviour is created from a layout name;
     * both arguments pass straight to ShortBehavior.
     */
    public AppBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
