// Stand-in for the RealtimeBlurView library (not served by any registry): it draws the overlay
// colour over the views behind it instead of a real blur.
package com.github.mmin18.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {
    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverlayColor(0xAAFFFFFF);
    }

    public void setOverlayColor(int color) {
        setBackgroundColor(color);
    }
}
