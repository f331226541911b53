/*
 * The view draws with an image matrix built from two parts. baseMatrix fits the drawable,
 * centered, into the view and is rebuilt by fitPicture, while zoomMatrix holds the pinches, double
 * taps and drags. Every change goes through applyMatrix, which multiplies the two into drawMatrix,
 * corrects the edges and hands the result to the view. The zoom field mirrors the scale in
 * zoomMatrix and gates panning, double tap and touch interception.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that can be zoomed with two fingers (up to a maximum zoom), moved while zoomed, and
 * zoomed in or back with a double tap. The picture starts fitted into the view.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private float maxZoom = 3f;
    /**
     * Total zoom relative to the fitted picture, kept between 1 and maxZoom by zoomBy and never
     * read back from the matrix.
     */
    private float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    resetZoom();
                } else {
                    // zoom is at most 1 here, so with maxZoom 3 the factor 2 takes it from 1 to 2
                    // around the tapped point.
                    zoomBy(Math.min(DOUBLE_TAP_ZOOM, maxZoom), e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom <= 1f) return false;
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    /** The largest zoom allowed (1 is the fitted picture). */
    public void setMaxZoom(float maxZoom) {
        // A limit below 1 becomes 1, which leaves no room to zoom; a current zoom above the new
        // limit falls back to fitted.
        this.maxZoom = Math.max(1f, maxZoom);
        if (zoom > this.maxZoom) {
            resetZoom();
        }
    }

    /** Back to the fitted picture. */
    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        applyMatrix();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        zoom = 1f;
        // The ImageView constructor can call setImageDrawable before this class's field
        // initializers run, so zoomMatrix may still be null here.
        if (zoomMatrix != null) {
            zoomMatrix.reset();
            fitPicture();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitPicture();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed the parent must not take the gesture (a pager would page instead).
        if (zoom > 1f && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // With zoom 2.5, maxZoom 3 and pinch factor 1.5, target is min(3, 3.75) = 3 and applied is
        // 3 / 2.5 = 1.2, so the matrix only scales by what fits under the limit.
        float target = Math.max(1f, Math.min(maxZoom, zoom * factor));
        float applied = target / zoom;
        zoom = target;
        zoomMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
    }

    private void fitPicture() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF target = new RectF(0, 0, getWidth(), getHeight());
            // CENTER scales uniformly so the whole drawable fits, then centers it; with no
            // drawable or size the base stays identity.
            baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the zoomed picture covering the view where it can (no empty edges while moving). */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(bounds);
            float dx = 0;
            float dy = 0;
            // A side no larger than the view is centered: width 800 in a 1080 view at left 100
            // gets dx = 140 - 100 = 40. A wider side moves only when an edge leaves a gap.
            if (bounds.width() <= getWidth()) {
                dx = (getWidth() - bounds.width()) / 2 - bounds.left;
            } else if (bounds.left > 0) {
                dx = -bounds.left;
            } else if (bounds.right < getWidth()) {
                dx = getWidth() - bounds.right;
            }
            if (bounds.height() <= getHeight()) {
                dy = (getHeight() - bounds.height()) / 2 - bounds.top;
            } else if (bounds.top > 0) {
                dy = -bounds.top;
            } else if (bounds.bottom < getHeight()) {
                dy = getHeight() - bounds.bottom;
            }
            // The correction goes into zoomMatrix as well, so the next gesture starts from the
            // corrected position.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }
}
