package com.zenrenix.taxophone.view.view;

import android.view.View;

import androidx.annotation.LayoutRes;

/**
 * The contract between a sectioned list's adapter and {@link StickyHeaderDecoration}: which items
 * are section headers and how a header is drawn.
 */
public final class StickyHeaders {

    private StickyHeaders() {
    }

    public interface Callbacks {
        /** Whether the item at the adapter position is a section header. */
        boolean isHeader(int position);

        /** Layout of the header view for the header at headerPosition. */
        @LayoutRes
        int getHeaderLayout(int headerPosition);

        /** Fills the header view with the header at headerPosition. */
        void bindHeader(View header, int headerPosition);

        /** Position of the header of the section the item at childAdapterPosition belongs to. */
        int findHeaderPosition(int childAdapterPosition);
    }
}
