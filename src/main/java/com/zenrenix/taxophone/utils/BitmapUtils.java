package com.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import com.zenrenix.taxophone.TaxophoneApplication;

/**
 * Drawables, bitmaps and colours for the UI and the map markers: loading and tinting icons,
 * pressed/disabled selectors, rendering views into marker bitmaps and measuring colours.
 */
public final class BitmapUtils {
    /** Marker rotation when the data gives none: pointing north. */
    private static final float DEFAULT_ROTATION = 0.0F;

    /** Where setButtonIcon puts the icon relative to the button text. */
    public enum IconPosition {
        START,
        END
    }

    private BitmapUtils() {
    }

    /** The drawable as it is, a fresh mutable copy so callers may change it. */
    public static Drawable getDrawable(Context context, @DrawableRes int drawableRes) {
        final Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        return drawable != null ? drawable.mutate() : null;
    }

    /** The drawable tinted with a colour resource. */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableRes, @ColorRes int colorRes) {
        final Drawable drawable = getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        return tint(drawable, ContextCompat.getColor(context, colorRes));
    }

    /** A copy of the drawable tinted with a colour resource. */
    public static Drawable tintDrawable(Drawable drawable, @ColorRes int colorRes) {
        if (drawable == null) {
            return null;
        }
        return tint(drawable.mutate(), ContextCompat.getColor(TaxophoneApplication.getContext(), colorRes));
    }

    /**
     * The drawable tinted with the first colour, and with the second while pressed, selected or
     * disabled.
     */
    public static Drawable getTintedSelector(Context context, @DrawableRes int drawableRes,
                                             @ColorRes int colorRes, @ColorRes int stateColorRes) {
        final Drawable drawable = getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        final int color = ContextCompat.getColor(context, colorRes);
        final int stateColor = ContextCompat.getColor(context, stateColorRes);
        final ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{stateColor, stateColor, stateColor, color});
        final Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }

    /** The icon tinted with a colour resource, drawn on a solid background colour. */
    public static Drawable getRecoloredDrawable(@DrawableRes int drawableRes, @ColorRes int colorRes,
                                                @ColorInt int backgroundColor) {
        final Context context = TaxophoneApplication.getContext();
        final Drawable icon = getTintedDrawable(context, drawableRes, colorRes);
        if (icon == null) {
            return null;
        }
        return new LayerDrawable(new Drawable[]{new ColorDrawable(backgroundColor), icon});
    }

    /** A plain fill in the colour resource with the given opacity (0..1). */
    public static Drawable createBackground(Context context, @ColorRes int colorRes, float alpha) {
        final int color = ContextCompat.getColor(context, colorRes);
        final int alphaValue = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return new ColorDrawable(ColorUtils.setAlphaComponent(color, alphaValue));
    }

    /** Puts the icon beside the button text and gives the button its background. */
    public static void setButtonIcon(Button button, @DrawableRes int iconRes, @DrawableRes int backgroundRes,
                                     IconPosition position, Context context) {
        final Drawable icon = getDrawable(context, iconRes);
        if (position == IconPosition.START) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        } else {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
        }
        button.setBackgroundResource(backgroundRes);
    }

    /** Tints the image view's image with a colour. */
    public static void setTint(ImageView imageView, @ColorInt int color) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(color));
    }

    /** Renders a view, measured at its natural size, into a bitmap (map markers). */
    public static Bitmap createBitmapFromView(View view) {
        final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        final int width = Math.max(view.getMeasuredWidth(), 1);
        final int height = Math.max(view.getMeasuredHeight(), 1);
        view.layout(0, 0, width, height);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the second bitmap centred over the first one, on a canvas large enough for both. */
    public static Bitmap mergeBitmaps(Bitmap bottom, Bitmap top) {
        if (top == null) {
            return bottom;
        }
        if (bottom == null) {
            return top;
        }
        final int width = Math.max(bottom.getWidth(), top.getWidth());
        final int height = Math.max(bottom.getHeight(), top.getHeight());
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bottom, (width - bottom.getWidth()) / 2f, (height - bottom.getHeight()) / 2f, null);
        canvas.drawBitmap(top, (width - top.getWidth()) / 2f, (height - top.getHeight()) / 2f, null);
        return result;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return drawableToBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /** Draws the drawable into a bitmap of the given size in pixels. */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        if (bitmap == null) {
            return null;
        }
        final Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if (bitmap == null) {
            return null;
        }
        final int width = Math.max(Math.round(bitmap.getWidth() * scale), 1);
        final int height = Math.max(Math.round(bitmap.getHeight() * scale), 1);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The bitmap cut to a circle (driver photos). */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        final int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Matrix matrix = new Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        return result;
    }

    public static float getDefaultRotation() {
        return DEFAULT_ROTATION;
    }

    /**
     * Average perceived brightness (0..255) of the bitmap, reading every step-th pixel in both
     * directions. An empty bitmap counts as black.
     */
    public static int getBrightness(Bitmap bitmap, int step) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 0;
        }
        final int stride = Math.max(step, 1);
        long sum = 0;
        long count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += stride) {
            for (int x = 0; x < bitmap.getWidth(); x += stride) {
                sum += getBrightness(bitmap.getPixel(x, y));
                count++;
            }
        }
        return (int) (sum / count);
    }

    /** Perceived brightness (0..255) of one colour, by the usual 0.299/0.587/0.114 weights. */
    public static int getBrightness(@ColorInt int color) {
        return (int) Math.round(Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114);
    }

    /** The average colour of a drawable, drawn small (16x16) so that every part counts. */
    @ColorInt
    public static int getAverageColor(Context context, @DrawableRes int drawableRes) {
        final Drawable drawable = getDrawable(context, drawableRes);
        if (drawable == null) {
            return Color.BLACK;
        }
        final Bitmap bitmap = drawableToBitmap(drawable, 16, 16);
        long red = 0;
        long green = 0;
        long blue = 0;
        final int count = bitmap.getWidth() * bitmap.getHeight();
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                final int pixel = bitmap.getPixel(x, y);
                red += Color.red(pixel);
                green += Color.green(pixel);
                blue += Color.blue(pixel);
            }
        }
        return Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
    }

    /** The colour moved towards white by the fraction (0..1). */
    @ColorInt
    public static int lighten(@ColorInt int color, float fraction) {
        return ColorUtils.blendARGB(color, Color.WHITE, fraction);
    }

    /** The colour with each channel multiplied by the factor (0..1). */
    @ColorInt
    public static int darken(@ColorInt int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor),
                Math.round(Color.blue(color) * factor));
    }

    private static Drawable tint(Drawable drawable, @ColorInt int color) {
        final Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }
}
