/*
 * getItemOffsets reserves room after each item that gets a line: below it in a vertical list, to
 * its right in a horizontal one. onDraw paints a rectangle into that room. Both ask hasLine, so
 * space is reserved exactly where a line is drawn.
 */
package divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Plain lines between list items: a colour, a thickness, an inset from the start edge (the side
 * the layout direction starts on), and whether the last item gets a line too.
 */
public class RecyclerDivider extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final Paint paint = new Paint();
    private int height = 1;
    private int marginStart;
    private boolean drawLast = true;

    public RecyclerDivider(Context context, int orientation) {
        this.orientation = orientation;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x1F000000);
        // The default is about one density unit, at least one pixel: a density of 2.75 rounds to
        // 3px.
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setHeight(int height) {
        // Unlike the constructor, this allows 0, which reserves no space and draws empty
        // rectangles; negative values become 0.
        this.height = Math.max(0, height);
    }

    public void setMarginStart(int marginStart) {
        this.marginStart = Math.max(0, marginStart);
    }

    public void setDrawLast(boolean drawLast) {
        this.drawLast = drawLast;
    }

    /**
     * Items without an adapter position, such as ones being removed, get no line. With no adapter,
     * every item counts as the last, so only drawLast decides.
     */
    private boolean hasLine(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        boolean last = adapter == null || position == adapter.getItemCount() - 1;
        return drawLast || !last;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (!hasLine(view, parent)) {
            outRect.setEmpty();
        } else if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, 0, 0, height);
        } else {
            outRect.set(0, 0, height, 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        boolean rtl = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasLine(child, parent)) {
                continue;
            }
            if (orientation == RecyclerView.VERTICAL) {
                // The inset sits on the left in left-to-right layouts and on the right in RTL.
                // With width 400, no padding and margin 16, LTR draws 16..400 and RTL draws
                // 0..384.
                int left = parent.getPaddingLeft() + (rtl ? 0 : marginStart);
                int right = parent.getWidth() - parent.getPaddingRight() - (rtl ? marginStart : 0);
                // Translation is added so the line follows an item while it animates.
                int top = child.getBottom() + (int) child.getTranslationY();
                canvas.drawRect(left, top, right, top + height, paint);
            } else {
                // In horizontal lists the inset is always taken from the top, whatever the layout
                // direction.
                int top = parent.getPaddingTop() + marginStart;
                int bottom = parent.getHeight() - parent.getPaddingBottom();
                int left = child.getRight() + (int) child.getTranslationX();
                canvas.drawRect(left, top, left + height, bottom, paint);
            }
        }
    }
}
