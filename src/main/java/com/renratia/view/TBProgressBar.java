package com.renratia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar, 0 to 100, for the expansion-file download.
 */
public class TBProgressBar extends ProgressBar {

    public TBProgressBar(Context context, AttributeSet attrs) {
        // Forces the horizontal style whatever the layout attributes say.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 100, progress is a percentage: setProgress(50) fills half.
        setMax(100);
    }
}
