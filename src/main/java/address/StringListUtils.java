package address;

import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import types.AddressType;

/**
 * Text helpers of the address search: comparing names, filtering found addresses by the query,
 * ordering them by how well they match and dropping repeats.
 */
final class StringListUtils {

    /**
     * Splits a cleaned address into its comma-separated pieces: cleaning turns each punctuation
     * mark into a space, so a comma and its space leave two spaces.
     */
    static final Pattern delimiterPattern = Pattern.compile("\\s{2,}");

    private StringListUtils() {
    }

    /** Whether the list holds the name, case and surrounding spaces ignored. */
    static boolean contains(List<String> names, String name) {
        if (names == null || name == null) {
            return false;
        }
        String wanted = name.trim();
        for (String item : names) {
            if (item != null && item.trim().equalsIgnoreCase(wanted)) {
                return true;
            }
        }
        return false;
    }

    /** The query as words: punctuation becomes spaces, runs of spaces become one. */
    static String normalizeQuery(String query) {
        if (query == null) {
            return "";
        }
        return query.replaceAll("[\\p{Punct}«»№]", " ").replaceAll("\\s+", " ").trim();
    }

    /** Keeps the addresses whose text holds every word of the (upper-case) query. */
    static ArrayList filterByQuery(ArrayList results, String normalizedQuery) {
        if (results == null || normalizedQuery == null || normalizedQuery.isEmpty()) {
            return results;
        }
        String[] words = normalizedQuery.split(" ");
        ArrayList filtered = new ArrayList<>();
        for (Object item : results) {
            SuggestedAddress address = (SuggestedAddress) item;
            if (address != null && containsAllWords(textOf(address), words)) {
                filtered.add(address);
            }
        }
        return filtered;
    }

    private static boolean containsAllWords(String text, String[] words) {
        for (String word : words) {
            if (!word.isEmpty() && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String textOf(SuggestedAddress address) {
        return normalizeQuery(nullToEmpty(address.getTitle()) + " " + nullToEmpty(address.getSubtitle()) + " "
                + nullToEmpty(address.getCity())).toUpperCase(Locale.ROOT);
    }

    /**
     * Orders addresses by how well they answer the text: titles starting with the text first, then
     * those holding more of its words, then the shorter titles. The keys are kept in each
     * address's sortInfo.
     */
    static Comparator<SuggestedAddress> createComparator(ArrayList results, String searchText) {
        String text = normalizeQuery(searchText).toUpperCase(Locale.ROOT);
        String[] words = text.isEmpty() ? new String[0] : text.split(" ");
        for (Object item : results) {
            SuggestedAddress address = (SuggestedAddress) item;
            if (address == null) {
                continue;
            }
            SuggestedAddress.SortInfo info = new SuggestedAddress.SortInfo();
            info.sortTitle = normalizeQuery(address.getTitle()).toUpperCase(Locale.ROOT);
            info.sortSubtitle = normalizeQuery(address.getSubtitle()).toUpperCase(Locale.ROOT);
            info.sortCity = normalizeQuery(address.getCity()).toUpperCase(Locale.ROOT);
            info.sortTags = words;
            info.sortKey = info.sortTitle + " " + info.sortSubtitle;
            address.sortInfo = info;
        }
        return (first, second) -> {
            int firstRank = rank(first, text, words);
            int secondRank = rank(second, text, words);
            if (firstRank != secondRank) {
                return Integer.compare(secondRank, firstRank);
            }
            return Integer.compare(titleLength(first), titleLength(second));
        };
    }

    private static int rank(SuggestedAddress address, String text, String[] words) {
        if (address == null || address.sortInfo == null) {
            return -1;
        }
        int matched = 0;
        for (String word : words) {
            if (!word.isEmpty() && address.sortInfo.sortKey.contains(word)) {
                matched++;
            }
        }
        boolean prefix = !text.isEmpty() && address.sortInfo.sortTitle.startsWith(text);
        return (prefix ? 1000 : 0) + matched;
    }

    private static int titleLength(SuggestedAddress address) {
        return address != null && address.getTitle() != null ? address.getTitle().length() : Integer.MAX_VALUE;
    }

    /** Drops repeats: addresses with the same title in the same city are listed once. */
    static ArrayList refineResults(ArrayList results) {
        if (results == null) {
            return null;
        }
        LinkedHashMap<String, Object> unique = new LinkedHashMap<>();
        for (Object item : results) {
            SuggestedAddress address = (SuggestedAddress) item;
            if (address == null) {
                continue;
            }
            String key = (address.getComparableTitle() + "|" + nullToEmpty(address.getCity())).toUpperCase(Locale.ROOT);
            if (!unique.containsKey(key)) {
                unique.put(key, address);
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Keeps what can be used for the address being chosen: places with coordinates, and streets
     * (their houses are searched next).
     */
    static ArrayList filterByType(ArrayList results, AddressType addressType) {
        if (results == null || addressType == null || addressType == AddressType.NONE) {
            return results;
        }
        ArrayList filtered = new ArrayList<>();
        for (Object item : results) {
            SuggestedAddress address = (SuggestedAddress) item;
            if (address != null && (address.withCoordinates() || address.isStreet())) {
                filtered.add(address);
            }
        }
        return filtered;
    }

    private static String nullToEmpty(String text) {
        return text != null ? text : "";
    }
}
