package text;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import prefs.AppPrefs;

/**
 * Questions about the look the app has now: dark or light theme, colours the company's branding
 * changes, writing direction and how the current locale writes numbers.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Whether the app shows its dark theme (as last worked out by ThemeHelper.refresh). */
    public static boolean isDarkTheme() {
        return AppPrefs.getInstance().isDarkThemeEnabled();
    }

    /** Whether this context's configuration is in night mode. */
    public static boolean isDarkTheme(Context context) {
        final int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Whether the branding gives toolbar titles a colour of their own instead of white. */
    public static boolean isCustomTheme() {
        return color(R.color.toolbar_title_text_color) != color(R.color.white);
    }

    /** Whether the branding tints the pre-order screen background instead of leaving it white. */
    public static boolean isPreScreenTheme() {
        return color(R.color.pre_screen_open_departure_color) != color(R.color.white);
    }

    /** Whether set values get a colour of their own instead of the primary text colour. */
    public static boolean isSelectedColorEnabled() {
        return color(R.color.attrs_selected_text_color) != color(R.color.primary_text_color);
    }

    /** Whether the device is set to silent or vibrate. */
    public static boolean isSoundDisabled() {
        final AudioManager audio = (AudioManager) TaxophoneApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        return audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** Whether the system has the biometric enrolment screen (Android 11+). */
    public static boolean canEnrollBiometrics() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isArabicLocale() {
        return "ar".equals(Locale.getDefault().getLanguage());
    }

    /** Whether the current locale writes numbers with the digits 0-9. */
    public static boolean isDefaultNumerals() {
        return DecimalFormatSymbols.getInstance(Locale.getDefault()).getZeroDigit() == '0';
    }

    /** Whether the current locale's decimal separator is not '.', so input and display use it. */
    public static boolean isLocaleSeparatorUsed() {
        return DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() != '.';
    }

    private static int color(int colorRes) {
        return ContextCompat.getColor(TaxophoneApplication.getContext(), colorRes);
    }
}
