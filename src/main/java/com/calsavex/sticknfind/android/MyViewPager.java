/*
 * A ViewPager subclass that adds only the two constructors; the second one is the one that layout
 * inflation calls with the XML attributes.
 */
package com.calsavex.sticknfind.android;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of MainActivity's layout.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
