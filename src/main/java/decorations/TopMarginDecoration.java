/*
 * Adds the same top inset to every row, the first one included, so the first row is also pushed
 * down from the list's top edge; rows get no side or bottom inset.
 */
package decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Puts the same space above every row of a list. */
public class TopMarginDecoration extends RecyclerView.ItemDecoration {

    private final int topMargin;

    public TopMarginDecoration(int topMargin) {
        this.topMargin = topMargin;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(0, topMargin, 0, 0);
    }
}
