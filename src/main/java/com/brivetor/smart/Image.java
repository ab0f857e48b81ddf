/*
 * Every constructor ends in init, so the view takes focus and clicks whether it is built in code
 * or inflated from layout XML. setColors replaces the whole background with a state list, which
 * picks the first entry whose states the view has.
 */
package com.brivetor.smart;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Focusable, clickable image button. Its image carries the word; setColors gives the background
 * shown normally and the one shown while focused or pressed.
 */
public class Image extends ImageView {

    public Image(Context context) {
        super(context);
        init();
    }

    public Image(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Image(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFocusable(true);
        setClickable(true);
    }

    public void setColors(int normal, int focused) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(focused));
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(focused));
        // The empty state set matches any state, so it must be added last or it would hide the
        // focused and pressed colors.
        background.addState(new int[]{}, new ColorDrawable(normal));
        setBackground(background);
    }
}
