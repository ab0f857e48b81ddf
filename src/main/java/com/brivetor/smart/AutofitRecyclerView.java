/*
 * Lays out its items in a grid whose column count follows the measured width. Each constructor
 * installs a GridLayoutManager with one span, and every measure pass recomputes the span count
 * from the column width read once from R.dimen.width.
 */
package com.brivetor.smart;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid with its own GridLayoutManager: as many columns of R.dimen.width as its width holds, at
 * least one.
 */
public class AutofitRecyclerView extends RecyclerView {
    private GridLayoutManager manager;
    private int columnWidth;

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // getDimension returns pixels as a float; the cast drops the fraction.
        columnWidth = (int) context.getResources().getDimension(R.dimen.width);
        manager = new GridLayoutManager(context, 1);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // For example, a 1080 px width with 300 px columns gives 3 spans; a 200 px width gives 0,
        // which is raised to 1.
        manager.setSpanCount(Math.max(1, getMeasuredWidth() / columnWidth));
    }
}
