package companyinfo;

import android.content.Context;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The company information the app is built with, used where the server has sent none: the text
 * shown about the company (HTML) and the company's messenger chats (resource array
 * taxi_company_chats, entries "messenger|link").
 */
public final class TaxiCompanyDefaults {

    private TaxiCompanyDefaults() {
    }

    private static Context context() {
        return TaxophoneApplication.getContext();
    }

    public static String getDefaultText() {
        return context().getString(R.string.taxi_company_default_text);
    }

    /** Messenger name -> chat link, in the order the resource lists them. */
    public static Map<String, String> getChatsData() {
        Map<String, String> chats = new LinkedHashMap<>();
        for (String entry : context().getResources().getStringArray(R.array.taxi_company_chats)) {
            int bar = entry.indexOf('|');
            if (bar > 0 && bar < entry.length() - 1) {
                chats.put(entry.substring(0, bar).trim().toLowerCase(), entry.substring(bar + 1).trim());
            }
        }
        return chats;
    }

    /** True when the build carries company information to show. */
    public static boolean hasCompanyInfo() {
        return !getDefaultText().trim().isEmpty() || !getChatsData().isEmpty();
    }
}
