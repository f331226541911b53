/*
 * On each frame, after the items are drawn, onDrawOver asks the callbacks which header owns the
 * first attached child. It gets that header from getHeader, already bound and measured, and paints
 * it on the canvas at the top, shifted by the push offset. Header views are cached by layout id in
 * headerViews, so sections sharing a layout reuse one view that is rebound each frame. The header
 * view is never added to the RecyclerView; it is only measured, laid out and drawn by hand.
 */
package com.zenrenix.taxophone.view.view;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the header of the topmost visible section drawn at the top of a list; the next section's
 * header pushes it up as it arrives.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final StickyHeaders.Callbacks callbacks;
    /** One inflated header view per header layout. */
    private final SparseArray<View> headerViews = new SparseArray<>();

    public StickyHeaderDecoration(@NonNull StickyHeaders.Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        // Child 0 is the first attached child, which may sit partly above the top edge; an empty
        // list returns here and draws nothing.
        View topChild = parent.getChildAt(0);
        if (topChild == null) return;
        int topPosition = parent.getChildAdapterPosition(topChild);
        // A child that is being removed or is not yet bound has no adapter position, so no header
        // is drawn this frame.
        if (topPosition == RecyclerView.NO_POSITION) return;

        int headerPosition = callbacks.findHeaderPosition(topPosition);
        View header = getHeader(parent, headerPosition);

        // The first child below the drawn header that is itself a header pushes the sticky one up.
        float offset = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position == headerPosition) continue;
            // With a 48 px header, a header child at top 30 gives offset 30 - 48 = -18, drawing
            // the sticky one 18 px above the top; a top of 0 or beyond 48 leaves offset 0.
            if (child.getTop() > 0 && child.getTop() <= header.getHeight() && callbacks.isHeader(position)) {
                offset = child.getTop() - header.getHeight();
                break;
            }
        }

        // The left padding matches the width from getHeader, which excludes both paddings; save
        // and restore keep the translation off later drawing on this canvas.
        canvas.save();
        canvas.translate(parent.getPaddingLeft(), offset);
        header.draw(canvas);
        canvas.restore();
    }

    private View getHeader(RecyclerView parent, int headerPosition) {
        int layout = callbacks.getHeaderLayout(headerPosition);
        View header = headerViews.get(layout);
        if (header == null) {
            header = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            headerViews.put(layout, header);
        }
        // Binding and measuring run on every frame, since the cached view may last have shown
        // another section with the same layout.
        callbacks.bindHeader(header, headerPosition);

        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams params = header.getLayoutParams();
        // A fixed layout height is measured exactly; wrap or match heights are negative, so they
        // are measured up to the list's height instead.
        int heightSpec = params != null && params.height > 0
                ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.AT_MOST);
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        // Layout at the origin only gives the view its size so draw works; where it appears comes
        // from the canvas translation.
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }
}
