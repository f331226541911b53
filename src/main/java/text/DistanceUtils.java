/*
 * Distance and number formatting helpers: meters between coordinates, kilometer strings, decimal
 * formats built from separators supplied by NumberUtils, and unit labels chosen by FeatureFlags.
 */
package text;

import android.location.Location;
import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import features.FeatureFlags;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import logging.ErrorLogger;

public abstract class DistanceUtils {

	public static double distanceMeters(double lat0, double lon0, double lat1, double lon1) {
		try {
			// distanceBetween writes the distance in meters to results[0] and bearings to the
			// other slots. Any exception is logged and 0 is returned, so 0 can mean either equal
			// points or a failure.
			float[] results = new float[3];
			Location.distanceBetween(lat0, lon0, lat1, lon1, results);
			return results[0];    // distance
		} catch (Exception e) {
			ErrorLogger.getInstance().log(e);
		}
		return 0;
	}

	public static String formatDouble(double number) {
		// At most one fraction digit: 3.14 gives 3.1 and 2.0 gives 2.
		DecimalFormat df = new DecimalFormat("0.#");
		return df.format(number);
	}

	public static String formatNumber(double number) {
		String format = FeatureFlags.getNumberFormat();
		return format != null ? String.format(format, number) : new DecimalFormat("0.#").format(number);
	}

	public static String parseAndFormat(String number) {
		double tmp;
		try {
			tmp = Double.valueOf(number);
		} catch (NumberFormatException | NullPointerException e) {
			// Unparseable or null input returns the literal 0.0 without going through
			// formatNumber, whose default pattern would give 0 for zero.
			return "0.0";
		}
		return formatNumber(tmp);
	}

	public static String metersToKm(double meters) {
		String result;
		try {
			// Plain division with no rounding: 1500 gives 1.5 and 1234 gives 1.234.
			result = String.valueOf(meters / 1000);
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * word must be non-empty, since substring(0, 1) throws on an empty string; only the first
	 * character changes case.
	 */
	public static String capitalize(String word) {
		return word.substring(0, 1).toUpperCase() + word.substring(1);
	}

	public static DecimalFormat createDecimalFormat() {
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols = configureSymbols(decimalFormatSymbols, NumberUtils.getDecimalSeparator(), NumberUtils.getGroupingSeparator());
		// Because the decimal separator is always shown, 1234.5 formats as 1,234.5 and 1234 as
		// 1,234. using the configured separators.
		DecimalFormat decimalFormat = new DecimalFormat("#,###.##", decimalFormatSymbols);
		decimalFormat.setDecimalSeparatorAlwaysShown(true);
		decimalFormat.setGroupingUsed(true);
		decimalFormat.setGroupingSize(3);
		return decimalFormat;
	}

	public static DecimalFormatSymbols configureSymbols(DecimalFormatSymbols decimalFormatSymbols, String decSeparator, String groupSeparator) {
		// Only the first character of each separator is used. decSeparator must be non-empty, and
		// an empty grouping separator becomes the null character.
		decimalFormatSymbols.setDecimalSeparator(decSeparator.charAt(0));
		if (!TextUtils.isEmpty(groupSeparator)) {
			decimalFormatSymbols.setGroupingSeparator(groupSeparator.charAt(0));
		} else {
			decimalFormatSymbols.setGroupingSeparator('\0');
		}

		return decimalFormatSymbols;
	}

	public static String formatDistanceWithUnit(String distanceNumbell) {
		if (FeatureFlags.useMiles()) {
			return TaxophoneApplication.instance().getString(R.string.distance_ml, distanceNumbell);
		} else {
			return TaxophoneApplication.instance().getString(R.string.distance_km, distanceNumbell);
		}
	}

	/**
	 * @return формат для целых чисел, разделенных на разряды по тысячам,
	 * без незначащих нулей.
	 */
	public static DecimalFormat createIntegerFormat() {
		// For example, 1234567 formats as 1,234,567 with the configured grouping separator.
		DecimalFormat format = new DecimalFormat("#,###",
				configureSymbols(new DecimalFormatSymbols(), NumberUtils.getDecimalSeparator(), NumberUtils.getGroupingSeparator()));
		format.setGroupingUsed(true);
		format.setGroupingSize(3);
		return format;
	}
}
