package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.zenrenix.taxophone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The view a map marker is drawn from: the marker's layout with its pictures in it, measured so it
 * can be turned into a bitmap for the map.
 */
public class MarkerView extends FrameLayout {

    @LayoutRes
    private int rootLayoutResource = R.layout.map_marker_view;
    private final List<ImageView> imageViews = new ArrayList<>();

    public MarkerView(@NonNull Context context) {
        super(context);
    }

    public void setRootViewLayoutResource(@LayoutRes int layoutResource) {
        if (layoutResource != 0) {
            this.rootLayoutResource = layoutResource;
        }
    }

    /** The pictures of the marker; the first fills the layout's marker image, the rest stack on it. */
    public void setImageViewDrawable(List<ImageView> images) {
        imageViews.clear();
        if (images != null) {
            for (ImageView image : images) {
                if (image != null) {
                    imageViews.add(image);
                }
            }
        }
    }

    /** Builds the marker from its layout and pictures. */
    public void inflateContent() {
        removeAllViews();
        View root = LayoutInflater.from(getContext()).inflate(rootLayoutResource, this, false);
        addView(root);
        ImageView markerImage = root.findViewById(R.id.marker_image);
        ViewGroup container = root instanceof ViewGroup ? (ViewGroup) root : this;
        for (int i = 0; i < imageViews.size(); i++) {
            ImageView image = imageViews.get(i);
            if (i == 0 && markerImage != null) {
                markerImage.setImageDrawable(image.getDrawable());
                markerImage.setScaleX(image.getScaleX());
                markerImage.setScaleY(image.getScaleY());
                markerImage.setRotation(image.getRotation());
            } else {
                if (image.getParent() instanceof ViewGroup) {
                    ((ViewGroup) image.getParent()).removeView(image);
                }
                container.addView(image, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /** Measures and lays the marker out at its own size, ready to be drawn into a bitmap. */
    public void onContentReady() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
