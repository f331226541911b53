/*
 * Phone helpers: opening the dialer with a number, splitting a free-text phone field into distinct
 * numbers, and telling the user when no dialer exists.
 */
package text;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

public abstract class PhoneUtils {

	/**
	 * Набирает номер телефона.
	 *
	 * @param context контекст
	 * @param phone   номер телефона
	 */
	public static void dialPhone(Context context, CharSequence phone) {
		String message;
		if (phone != null) {
			try {
				message = "tel:" + phone;

				// ACTION_DIAL only fills the number into the dialer. A null phone does nothing,
				// and a SecurityException is logged.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(message));

				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					showNoPhoneMessage(context);
				}
			} catch (SecurityException e) {
				ErrorLogger.getInstance().log(e);
			}
		}
	}

	public static String[] splitPhones(String phone) {
		if (phone == null) {
			return new String[]{""};
		}

		String pattern1 = "\\p{Alpha}+";
		String pattern2 = "\\s";

		// Example: "+7 900 111, tel. 222; 222" loses letters and spaces to become
		// "+7900111,.222;222". It then splits on dots, commas and semicolons into +7900111, an
		// empty part, 222 and 222, and ends as +7900111 and 222. A number written with dots is
		// therefore split into parts.
		phone = phone.replaceAll(pattern1, "");
		phone = phone.replaceAll(pattern2, "");

		return distinctNonEmpty(phone.split("[.,;]"));
	}

	private static void showNoPhoneMessage(Context context) {
		// Inside a PermissionsActivity the message goes to its layout; any other context gets a
		// short Toast.
		if (context instanceof PermissionsActivity) {
			PermissionsActivity permissionsActivity = (PermissionsActivity) context;
			permissionsActivity.showLayoutMessage(R.string.activity_taxi_company_no_phone_client);
		} else {
			Toast.makeText(context, R.string.activity_taxi_company_no_phone_client, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @param phones список телефонов, может быть == null
	 *
	 * @return возвращает массив телефонов из {@code phones} без пустых и повторяющихся телефонов
	 *         или массив с одним пустым элементом, если {@code phones} == null или нет телефонов
	 */
	private static String[] distinctNonEmpty(String[] phones) {
		if(phones == null || phones.length == 0) { return new String[] { "" }; }

		List<String> nonDuplicatedValues = new ArrayList<>();
		for (String phone : phones) {
			// Emptiness is checked before trimming and duplicates are compared after it; first
			// occurrences keep their order.
			if (!TextUtils.isEmpty(phone) && !nonDuplicatedValues.contains(phone.trim())) {
				nonDuplicatedValues.add(phone.trim());
			}
		}
		if (nonDuplicatedValues.isEmpty()) { return new String[] { "" }; }
		return nonDuplicatedValues.toArray(new String[nonDuplicatedValues.size()]);
	}

}
