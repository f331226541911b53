/*
 * Screen measurement helpers: dp-to-pixel conversion from the system display metrics, screen
 * width, height and density from the default display, the status bar height, and a small-screen
 * check built on them.
 */
package text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zenrenix.taxophone.TaxophoneApplication;

public abstract class ScreenUtils {

	public static float dpToPx(float dps) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Uses the system resources' density; for example, 16 dp at density 2.0 gives 32 px.
		float distance = dps * metrics.density;
		return distance;
	}

	public static int dpToPxInt(int dps) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// The cast truncates: 3 dp at density 1.5 gives 4.5, which is returned as 4.
		return (int) (dps * metrics.density);
	}

	public static float getScreenDpi() {
		WindowManager wm = (WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return 0;
		}
		return getDpiOf(wm);
	}

	private static float getDpiOf(WindowManager wm) {
		if (wm == null) {
			return 0;
		}
		DisplayMetrics displaymetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displaymetrics);
		// densityDpi is an int that is returned as a float; getScreenDpi reports 0 when no window
		// manager is available.
		return displaymetrics.densityDpi;
	}

	public static int getScreenHeight() {
		WindowManager wm = (WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE);
		return getDisplaySize(wm, 1);
	}

	public static int getScreenHeightFrom(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return getDisplaySize(wm, 1);
	}

	private static int getDisplaySize(WindowManager wm, int displayAxe) {

		if (wm == null) {
			return 0;
		}

		Display display = wm.getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);

		// Axis 1 selects height (y) and any other value selects width (x). A missing window
		// manager gives 0.
		return displayAxe == 1 ? size.y : size.x;
	}


	public static int getScreenWidth() {
		WindowManager wm = (WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE);
		return getDisplaySize(wm, 0);
	}

	public static int getStatusBarHeight(Context ctx) {
		int result = 0;
		int resourceId;

		try {
			Resources resources = ctx.getResources();
			// Looks up the platform's status_bar_height dimension, giving 0 when it is not
			// defined. If anything throws, for example on a null ctx, the lookup repeats with the
			// application's resources.
			resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

			if (resourceId > 0) {
				result = resources.getDimensionPixelSize(resourceId);
			}
		} catch (Exception e) {
			Resources resources = TaxophoneApplication.getApplication().getResources();
			resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");

			if (resourceId > 0) {
				result = resources.getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	/** Высота экрана не больше 800 и плотность не ниже 240 dpi
	 */
	public static boolean isSmallScreen() {
		WindowManager wm = (WindowManager) TaxophoneApplication.instance().getSystemService(Context.WINDOW_SERVICE);
		int displayAxe = getDisplaySize(wm, 1);

		// Height is in pixels: 800 px at 240 dpi counts as small, while 1280 px does not at any
		// density.
		return (displayAxe <= 800
				&& getDpiOf(wm) >= 240);
	}

}
