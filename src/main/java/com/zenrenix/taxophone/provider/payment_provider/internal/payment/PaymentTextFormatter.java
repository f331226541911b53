package com.zenrenix.taxophone.provider.payment_provider.internal.payment;

import android.content.Context;

import com.zenrenix.taxophone.R;

import java.text.NumberFormat;

import city.CityRepository;
import locale.LocaleManager;
import paymentstore.CardStorageCache;
import paymentstore.PaymentConfig;

/** Texts of payments: sums with the city's currency, the payment's description, card counts. */
public class PaymentTextFormatter {

    /** How many cards the client has saved. */
    public int getCount() {
        return CardStorageCache.getCardCount();
    }

    /** What the payment is for, as the bank shows it: the merchant's name, else the app's. */
    public static String getDescription(Context context) {
        String merchant = PaymentConfig.getMerchantDisplayName();
        String name = merchant != null && !merchant.isEmpty() ? merchant : context.getString(R.string.app_name);
        return context.getString(R.string.payment_description_format, name);
    }

    /** The number a code is made of, or 0 when it is none. */
    public static int parseCode(String code) {
        if (code == null) {
            return 0;
        }
        try {
            return Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The sum with the city's currency sign, without decimals for whole sums: "1 250 ₽", "99,50 ₽". */
    public static String formatAmount(double amount) {
        NumberFormat format = NumberFormat.getNumberInstance(LocaleManager.getInstance().getLocale());
        format.setMinimumFractionDigits(amount == Math.rint(amount) ? 0 : 2);
        format.setMaximumFractionDigits(2);
        return format.format(amount) + "\u00a0" + currencySign();
    }

    /** The sign of the city's currency ("₽" for RUB), or its code when it has none. */
    public static String currencySign() {
        String code = CityRepository.getInstance().getCurrencyCode();
        if (code == null || code.isEmpty()) {
            return "";
        }
        try {
            return java.util.Currency.getInstance(code).getSymbol(LocaleManager.getInstance().getLocale());
        } catch (IllegalArgumentException e) {
            return code;
        }
    }
}
