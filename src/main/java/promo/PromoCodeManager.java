package promo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import com.zenrenix.taxophone.provider.promotion_provider.models.PartnerLink;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import api.PaymentApiClient;
import city.CityRepository;
import client.ClientManager;
import config.ConfigManager;
import io.reactivex.rxjava3.core.Single;
import retrofit2.Response;

/**
 * Promo and referral codes and what came with links: the code waiting to be checked (from a link
 * or typed), the client's applied promo code as the server lists it (its title, whether it expired
 * or its use limit was reached), the referral code the client got from a friend, an invitation
 * link (its code and the service it was made for), a price comparison service's link and a
 * partner's link. Also when to ask the client to rate the app or to share its own code. The codes
 * and the prompts' state are kept in the preferences.
 */
public class PromoCodeManager {

    public static final String REF_NOT_OPENED_FROM_LINK = "REF_NOT_OPENED_FROM_LINK";
    public static final String REF_WRONG_VTM = "REF_WRONG_VTM";
    public static final String REF_NOT_AUTH = "REF_NOT_AUTH";
    public static final String REF_ALREADY_USED = "REF_ALREADY_USED";
    public static final String REF_OKAY = "REF_OKAY";

    /** The rating prompt comes back at most this often. */
    private static final long RATING_INTERVAL_MS = TimeUnit.DAYS.toMillis(3);

    private static final String PREFS_NAME = "promo_codes";
    private static final String KEY_PENDING_CODE = "pending_code";
    private static final String KEY_LAST_USED_CODE = "last_used_code";
    private static final String KEY_RATING_DISABLED = "rating_disabled";
    private static final String KEY_RATING_ASKED_AT = "rating_asked_at";
    private static final String KEY_SHARING_SHOWN = "sharing_shown";

    private static volatile PromoCodeManager instance;

    private final Gson gson = new Gson();
    private final SharedPreferences preferences;

    /** The client's promo codes as the server last listed them. */
    private volatile JsonArray promoCodes = new JsonArray();
    /** The applied one among them, null when none. */
    private volatile JsonObject appliedPromo;
    private volatile String referralCodeOwner;
    private volatile int referralBonus;
    private volatile boolean referralBonusShown;
    private volatile String referralLinkCode;
    private volatile String referralLinkVtmKey;
    private volatile CompareTaxiLink compareTaxiLink;
    private volatile PartnerLink partnerLink;

    private PromoCodeManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PromoCodeManager getInstance() {
        if (instance == null) {
            synchronized (PromoCodeManager.class) {
                if (instance == null) {
                    instance = new PromoCodeManager(TaxophoneApplication.getContext());
                }
            }
        }
        return instance;
    }

    // region Checking and loading codes

    /**
     * Sends a promo or referral code to the server, which applies it to the client. A failure
     * carries the server's code as its message ("110" unknown code, "137" expired, ...).
     */
    public Single<CodeResponse> checkCode(String code) {
        return Single.fromCallable(() -> {
            JsonObject data = data(PaymentApiClient.getApi().checkPromoCode(token(), code));
            CodeResponse response = gson.fromJson(data, CodeResponse.class);
            preferences.edit().putString(KEY_LAST_USED_CODE, code).remove(KEY_PENDING_CODE).apply();
            if ("promo".equals(stringOf(data, "kind"))) {
                JsonObject promo = new JsonObject();
                promo.addProperty("code", code);
                promo.addProperty("applied", true);
                if (data.has("bonus")) {
                    promo.add("number_value", data.get("bonus"));
                }
                appliedPromo = promo;
            }
            return response;
        });
    }

    /** Loads the client's promo codes and referral details. */
    public Single<JsonObject> loadPromoCodes(int clientId) {
        return Single.fromCallable(() -> {
            JsonObject data = data(PaymentApiClient.getApi().getPromoCodes(token(), clientId));
            JsonElement list = data.get("promo_codes");
            JsonArray codes = list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
            JsonObject applied = null;
            for (JsonElement item : codes) {
                if (item.isJsonObject() && booleanOf(item.getAsJsonObject(), "applied")) {
                    applied = item.getAsJsonObject();
                }
            }
            promoCodes = codes;
            appliedPromo = applied;
            referralCodeOwner = stringOf(data, "referral_code_owner");
            referralBonus = data.has("referral_bonus") ? data.get("referral_bonus").getAsInt() : 0;
            return data;
        });
    }

    /** Forgets the loaded promo codes; the next load brings them again. */
    public void refreshPromo() {
        promoCodes = new JsonArray();
        appliedPromo = null;
    }

    /** The client's promo code with this code, null when the client has none such. */
    @Nullable
    public PromoCode findPromoCode(String code) {
        if (code == null) {
            return null;
        }
        for (JsonElement item : promoCodes) {
            if (item.isJsonObject() && code.equalsIgnoreCase(stringOf(item.getAsJsonObject(), "code"))) {
                return gson.fromJson(item, PromoCode.class);
            }
        }
        return null;
    }

    // endregion

    // region The code waiting to be checked

    public void setPendingCode(String code) {
        preferences.edit().putString(KEY_PENDING_CODE, code).apply();
    }

    @Nullable
    public String getPendingCode() {
        return preferences.getString(KEY_PENDING_CODE, null);
    }

    public boolean hasPendingPromoCode() {
        return !TextUtils.isEmpty(getPendingCode());
    }

    public void clearPendingReferralCode() {
        preferences.edit().remove(KEY_PENDING_CODE).apply();
    }

    /** The code last sent to the server, so the same code is not sent twice. */
    @Nullable
    public String getLastUsedCode() {
        return preferences.getString(KEY_LAST_USED_CODE, null);
    }

    // endregion

    // region The applied promo code

    @Nullable
    public String getPromoCode() {
        JsonObject promo = appliedPromo;
        return promo != null ? stringOf(promo, "code") : null;
    }

    public boolean isPromoApplied() {
        return !TextUtils.isEmpty(getPromoCode());
    }

    /** Drops the applied code and any code waiting to be checked. */
    public void clearPromoCode() {
        appliedPromo = null;
        preferences.edit().remove(KEY_PENDING_CODE).remove(KEY_LAST_USED_CODE).apply();
    }

    public boolean hasPromoTitle() {
        return !TextUtils.isEmpty(getPromoTitle());
    }

    /** The applied promo's title as the company named it. */
    @Nullable
    public String getPromoTitle() {
        JsonObject promo = appliedPromo;
        return promo != null ? stringOf(promo, "title") : null;
    }

    /** The applied promo's second line (its terms, or that it expired). */
    public String getPromoSubtitle() {
        JsonObject promo = appliedPromo;
        String subtitle = promo != null ? stringOf(promo, "subtitle") : null;
        return subtitle != null ? subtitle : "";
    }

    public boolean isPromoExpired() {
        JsonObject promo = appliedPromo;
        return promo != null && booleanOf(promo, "expired");
    }

    public boolean isPromoLimitReached() {
        JsonObject promo = appliedPromo;
        return promo != null && booleanOf(promo, "limit_reached");
    }

    // endregion

    // region Referral codes

    /** The client may enter a friend's code. */
    public boolean isReferralEnabled() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isCanUseReferralCodes();
    }

    /** The code the client got from a friend. */
    @Nullable
    public String getReferralCode() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null ? client.getRefCodeFromUsers() : null;
    }

    public boolean isReferralCodeApplied() {
        return !TextUtils.isEmpty(getReferralCode());
    }

    /** The friend's code brought its bonus already. */
    public boolean isReferralCodeUsed() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isRefCodeFromUsersUsed();
    }

    /** Who shared the code, as the server names them. */
    public String getReferralCodeOwner() {
        return referralCodeOwner != null ? referralCodeOwner : "";
    }

    /** The bonus the friend's code brings. */
    public int getReferralBonus() {
        return referralBonus;
    }

    public void setReferralBonusShown(boolean shown) {
        this.referralBonusShown = shown;
    }

    /** The line under the code field while it is empty: what a code brings, or nothing. */
    public String getHint() {
        Context context = TaxophoneApplication.getContext();
        if (isReferralEnabled() && !isReferralCodeUsed() && !referralBonusShown && referralBonus > 0) {
            return context.getString(R.string.promo_code_hint_referral, referralBonus);
        }
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isCanUsePromoCodes() ? context.getString(R.string.promo_code_hint) : "";
    }

    // endregion

    // region Links

    /** An invitation link was opened: its code, and the key of the service it was made for. */
    public void setReferralLink(String code, @Nullable String vtmKey) {
        this.referralLinkCode = code;
        this.referralLinkVtmKey = vtmKey;
    }

    /** Whether the invitation link opened can be used now, one of the REF_ values. */
    public String getReferralStatus() {
        if (TextUtils.isEmpty(referralLinkCode)) {
            return REF_NOT_OPENED_FROM_LINK;
        }
        VtmInfo vtm = CityRepository.getInstance().getCurrentVtm();
        if (!TextUtils.isEmpty(referralLinkVtmKey) && (vtm == null || !referralLinkVtmKey.equals(vtm.getKey()))) {
            return REF_WRONG_VTM;
        }
        if (!ConfigManager.getInstance().isAuthorized()) {
            return REF_NOT_AUTH;
        }
        if (isReferralCodeUsed()) {
            return REF_ALREADY_USED;
        }
        return REF_OKAY;
    }

    /** Says the link was made for another service, named when the app knows it. */
    public String getWrongVtmMessage(Context context) {
        String service = referralLinkVtmKey;
        for (VtmInfo vtm : CityRepository.getInstance().getVtmList()) {
            if (vtm != null && vtm.getKey() != null && vtm.getKey().equals(referralLinkVtmKey)) {
                service = vtm.getTitle();
            }
        }
        return context.getString(R.string.referral_link_warning_wrong_vtm, service != null ? service : "");
    }

    /** The code of the invitation link, for the message that the client used one already. */
    public String getAlreadyUsedWarningArg() {
        return referralLinkCode != null ? referralLinkCode : "";
    }

    public void setCompareTaxiLink(@Nullable CompareTaxiLink link) {
        this.compareTaxiLink = link;
    }

    public CompareTaxiLink getCompareTaxiLink() {
        return compareTaxiLink;
    }

    public boolean hasCompareTaxiLink() {
        return compareTaxiLink != null;
    }

    /**
     * A price comparison link is being applied: the order is prefilled from it, so the map keeps
     * to its pickup instead of the client's position.
     */
    public boolean isPromoActive() {
        CompareTaxiLink link = compareTaxiLink;
        return link != null && (link.getAddressFrom() != null || link.getAddressTo() != null);
    }

    public void setPartnerLink(@Nullable PartnerLink link) {
        this.partnerLink = link;
    }

    public PartnerLink getPartnerLink() {
        return partnerLink;
    }

    public boolean hasPartnerLink() {
        return partnerLink != null;
    }

    // endregion

    // region Rating and sharing prompts

    /** The client didn't turn the rating prompt off. */
    public boolean shouldAskRating() {
        return !preferences.getBoolean(KEY_RATING_DISABLED, false);
    }

    /** True when the prompt wasn't shown for a while; it then counts as shown now. */
    public boolean isRatingDue() {
        long now = System.currentTimeMillis();
        long askedAt = preferences.getLong(KEY_RATING_ASKED_AT, 0L);
        if (now - askedAt < RATING_INTERVAL_MS) {
            return false;
        }
        preferences.edit().putLong(KEY_RATING_ASKED_AT, now).apply();
        return true;
    }

    /** The client rated the app or asked never to be asked. */
    public void disableRatingRequests() {
        preferences.edit().putBoolean(KEY_RATING_DISABLED, true).apply();
    }

    /** The client has a code of its own to share with friends. */
    public boolean shouldOfferSharing() {
        ClientInfo client = ClientManager.getInstance().getClientInfo();
        return client != null && client.isCanUseReferralCodes() && !TextUtils.isEmpty(client.getRefCodeForSharing());
    }

    /** Sharing is offered once. */
    public boolean isSharingDue() {
        return !preferences.getBoolean(KEY_SHARING_SHOWN, false);
    }

    public void markSharingShown() {
        preferences.edit().putBoolean(KEY_SHARING_SHOWN, true).apply();
    }

    // endregion

    private static String token() throws IOException {
        String token = ConfigManager.getInstance().getAuthToken();
        if (token == null || token.isEmpty()) {
            throw new IOException("not signed in");
        }
        return token;
    }

    @Nullable
    private static String stringOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    private static boolean booleanOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /** The answer's data; a non-zero code fails with the code as the message. */
    private static JsonObject data(Response<JsonObject> response) throws IOException {
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("promo request failed: HTTP " + response.code());
        }
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code != 0) {
            throw new IOException(String.valueOf(code));
        }
        JsonElement data = body.get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }
}
