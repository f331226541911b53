package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Invitation codes: a client gets one once a trip of theirs has finished (in "orders_history"),
 * kept in "promo_codes" as a referral code owned by the client ("_owner_phone"), so a friend can
 * apply it (OrdersArea's checkPromoCode); the client info names it and the friend's code the
 * client applied.
 */
public final class ReferralCodes {
    /** The bonus an invitation code brings the friend who applies it. */
    static final int REFERRAL_BONUS = 300;

    private ReferralCodes() {
    }

    /** Adds the client's own invitation code and the friend's code the client applied to each account. */
    static void addReferralCodes(TaxiServerStub server, String phone, JsonArray clients) {
        Map<String, JsonObject> promoCodes = server.table("promo_codes");
        Map<String, JsonArray> clientCodes = server.table("client_promo_codes");
        Map<String, Map<String, String>> profiles = server.table("client_profiles");
        String own = hasFinishedTrip(server, phone) ? "INV" + phone : null;
        if (own != null && !promoCodes.containsKey(own)) {
            Map<String, String> profile = profiles.get(phone);
            String name = profile != null && profile.get("name") != null ? profile.get("name") : phone;
            JsonObject promo = new JsonObject();
            promo.addProperty("code", own);
            promo.addProperty("kind", "referral");
            promo.addProperty("bonus", REFERRAL_BONUS);
            promo.addProperty("title", "Invitation");
            promo.addProperty("subtitle", "From " + name);
            promo.addProperty("owner", name);
            promo.addProperty("_owner_phone", phone);
            promo.addProperty("_expires_ms", System.currentTimeMillis() + 365L * 24 * 3600_000L);
            promo.addProperty("_max_uses", Integer.MAX_VALUE);
            promo.addProperty("_uses", 0);
            promoCodes.put(own, promo);
        }
        String friend = null;
        for (JsonElement code : clientCodes.getOrDefault(phone, new JsonArray())) {
            JsonObject promo = promoCodes.get(code.getAsString());
            if (promo != null && "referral".equals(promo.get("kind").getAsString())) {
                friend = code.getAsString();
            }
        }
        for (JsonElement client : clients) {
            if (own != null) {
                client.getAsJsonObject().addProperty("ref_code_for_sharing", own);
            }
            if (friend != null) {
                client.getAsJsonObject().addProperty("ref_code_from_users", friend);
            }
        }
    }

    private static boolean hasFinishedTrip(TaxiServerStub server, String phone) {
        Map<String, JsonArray> history = server.table("orders_history");
        for (JsonElement entry : history.getOrDefault(phone, new JsonArray())) {
            JsonObject order = entry.getAsJsonObject().getAsJsonObject("order");
            if (order.has("state") && OrdersArea.FINISHED.equals(order.get("state").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
