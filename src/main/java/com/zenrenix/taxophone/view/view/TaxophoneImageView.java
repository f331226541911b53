/*
 * ImageView that remembers an image URL string; setImage only stores it, and matchesImage compares
 * case-insensitively, returning false when nothing is stored.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TaxophoneImageView extends AppCompatImageView {
    private String imageUrl;

    public TaxophoneImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean matchesImage(String tag) {
        return imageUrl != null && imageUrl.equalsIgnoreCase(tag);
    }

    public void setImage(String image) {
        this.imageUrl = image;
    }
}
