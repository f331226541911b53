/*
 * Keeps two caches, stored as Gson JSON in the PaymentPrefs file: the client's card list, and a
 * map from owner id to that owner's cards. Each cache is read from storage only while its field is
 * still null. Each change updates the value in memory and then writes the whole value back.
 * Removing a card by id searches both caches, so the card also leaves every owner's list. Every
 * public method locks on the class, so changes never interleave.
 */
package paymentstore;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The client's saved cards as last loaded from the server, and the cards of each payment gate
 * owner (family accounts pay with the owner's cards). Held in memory and kept on the device, so
 * the cards show before the next load.
 */
public final class CardStorageCache {
    private static final String KEY_CARDS = "cards_cache";
    private static final String KEY_OWNER_CARDS = "owner_cards_cache";
    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic type, so Gson builds CardForStorage objects and not plain
     * maps.
     */
    private static final Type CARD_LIST = new TypeToken<ArrayList<CardForStorage>>() { }.getType();
    private static final Type OWNER_MAP = new TypeToken<HashMap<String, ArrayList<CardForStorage>>>() { }.getType();

    private static List<CardForStorage> cards;
    private static Map<String, List<CardForStorage>> ownerCards;

    private CardStorageCache() {
    }

    /** The cached cards, or null when none were ever loaded. */
    public static synchronized List<CardForStorage> getCards() {
        // If nothing is stored, or the JSON won't parse, read returns null again, so the next call
        // tries storage again.
        if (cards == null) {
            cards = read(KEY_CARDS, CARD_LIST);
        }
        return cards;
    }

    public static synchronized int getCardCount() {
        List<CardForStorage> list = getCards();
        return list == null ? 0 : list.size();
    }

    public static synchronized void saveCards(List list) {
        // The incoming list is copied. A null list empties both memory and storage, through write.
        cards = list == null ? null : new ArrayList<CardForStorage>(list);
        write(KEY_CARDS, cards);
    }

    public static synchronized void addCard(CardForStorage card) {
        List<CardForStorage> list = getCards();
        // This works on a copy, so a list already handed out by getCards is not changed. The card
        // replaces any card with the same id (case ignored) and goes to the end.
        List<CardForStorage> updated = list == null ? new ArrayList<>() : new ArrayList<>(list);
        removeFrom(updated, card.getCardId());
        updated.add(card);
        cards = updated;
        write(KEY_CARDS, cards);
    }

    public static synchronized void removeCard(CardForStorage card) {
        if (card != null) {
            removeCardById(card.getCardId());
        }
    }

    /** Drops the card from the client's list and from every owner's list. */
    public static synchronized void removeCardById(String cardId) {
        // Unlike addCard, this edits the cached list in place. It writes the list back only when
        // something was removed. A null id matches no card, because equalsIgnoreCase(null) is
        // false.
        List<CardForStorage> list = getCards();
        if (list != null && removeFrom(list, cardId)) {
            write(KEY_CARDS, list);
        }
        Map<String, List<CardForStorage>> owners = owners();
        boolean changed = false;
        for (List<CardForStorage> ownerList : owners.values()) {
            changed |= removeFrom(ownerList, cardId);
        }
        if (changed) {
            write(KEY_OWNER_CARDS, owners);
        }
    }

    public static synchronized void clear() {
        // Only the client's own cards are dropped; owner lists stay until clearOwnerCards runs.
        cards = null;
        PaymentPrefs.prefs().edit().remove(KEY_CARDS).apply();
    }

    /** The owner's cached cards, empty until they are loaded (the first commit's callers go through them at once). */
    public static synchronized List getOwnerCards(String ownerId) {
        // The fallback list is new on each call and is never put in the map, so adding to it
        // stores nothing.
        return owners().getOrDefault(ownerId, new ArrayList<CardForStorage>());
    }

    public static synchronized void saveOwnerCards(String ownerId, List list) {
        Map<String, List<CardForStorage>> owners = owners();
        // The list must not be null, since it is copied. The copy replaces the owner's earlier
        // list.
        owners.put(ownerId, new ArrayList<CardForStorage>(list));
        write(KEY_OWNER_CARDS, owners);
    }

    public static synchronized void clearOwnerCards() {
        ownerCards = new HashMap<>();
        PaymentPrefs.prefs().edit().remove(KEY_OWNER_CARDS).apply();
    }

    private static Map<String, List<CardForStorage>> owners() {
        if (ownerCards == null) {
            Map<String, List<CardForStorage>> stored = read(KEY_OWNER_CARDS, OWNER_MAP);
            // Missing or unreadable storage becomes an empty map, so owners() never returns null.
            ownerCards = stored != null ? stored : new HashMap<>();
        }
        return ownerCards;
    }

    private static boolean removeFrom(List<CardForStorage> list, String cardId) {
        boolean removed = false;
        Iterator<CardForStorage> iterator = list.iterator();
        while (iterator.hasNext()) {
            CardForStorage card = iterator.next();
            // Null cards, and cards without an id, never match. Ids are compared ignoring case.
            if (card != null && card.getCardId() != null && card.getCardId().equalsIgnoreCase(cardId)) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    private static <T> T read(String key, Type type) {
        String json = PaymentPrefs.prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // On bad JSON the stored entry is left in place and null is returned, the same as when
            // nothing is stored.
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static void write(String key, Object value) {
        // A null value removes the key, so a later read gives null.
        if (value == null) {
            PaymentPrefs.prefs().edit().remove(key).apply();
        } else {
            PaymentPrefs.prefs().edit().putString(key, GSON.toJson(value)).apply();
        }
    }
}
