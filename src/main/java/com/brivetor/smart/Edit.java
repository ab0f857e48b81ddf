package com.brivetor.smart;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * EditText that reports its focus changes to one listener. The keyboard's action (Done or Enter)
 * hides the keyboard, leaves the field and is reported as a focus loss by action.
 */
public class Edit extends EditText {

    public interface OnFocusChangedListener {
        void onFocusChanged(boolean focused, boolean byAction);
    }

    private OnFocusChangedListener focusListener;
    private boolean byAction = false;

    public Edit(Context context) {
        super(context);
        init();
    }

    public Edit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Edit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnEditorActionListener((view, actionId, event) -> {
            // A hardware Enter comes as a down and an up event; the down one acts.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                byAction = true;
                clearFocus();
                byAction = false;
                if (focusListener != null) {
                    focusListener.onFocusChanged(false, true);
                }
            }
            return true;
        });
    }

    public void setOnFocusChangeListener(OnFocusChangedListener listener) {
        focusListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focusListener != null && !byAction) {
            focusListener.onFocusChanged(focused, false);
        }
    }
}
