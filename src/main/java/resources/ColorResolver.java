package resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * Colours and pictures from the resources as the context's theme shows them; colour selectors
 * keep their states.
 */
public final class ColorResolver {
    private ColorResolver() {
    }

    /** The colour (or colour selector) resource as a state list. */
    public static ColorStateList resolve(Context context, @ColorRes int colorRes) {
        return AppCompatResources.getColorStateList(context, colorRes);
    }

    /** The drawable resource (vector drawables too), or null when it can't be loaded. */
    public static Drawable getDrawable(Context context, @DrawableRes int drawableRes) {
        return AppCompatResources.getDrawable(context, drawableRes);
    }
}
