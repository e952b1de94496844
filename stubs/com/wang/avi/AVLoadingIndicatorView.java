package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for the AVLoadingIndicatorView library, which no registry here serves: an
 * indeterminate spinner, through Android's ProgressBar.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    /**
     * Shows ProgressBar's own spinner; the library instead draws the indicator its indicatorName
     * attribute picks.
     */
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
