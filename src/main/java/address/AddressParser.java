/*
 * Splits free-form address text into city, street, house and a house suffix (part) using regular
 * expressions and a city-name alternation built from the repository, the current city and the
 * settings list. parseAddress drives the flow: extractHouseNumber first takes the suffix, the rest
 * is normalised and split by splitAddressTokens, and each token is classified against a
 * PatternSet. The alternation lives in the static cityPattern, compiled when the class loads and
 * on each initCityPattern call.
 */
package address;

import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.HeuristicAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import text.SpanUtils;

import city.CityRepository;

import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Утилиты для разбора адреса: выделение номера дома из свободной строки,
 * удаление скобок, подготовка регулярных выражений.
 */
public abstract class AddressParser {

    /**
     * Matches '*'-joined tokens made by splitAddressTokens, such as "1*Maya" or "12*"; used as the
     * street pattern.
     */
    private static final Pattern streetStarPattern = Pattern.compile("[0-9]+\\*[A-Za-zа-яА-Я]*");
    /**
     * Group 1 keeps only the digits of a whole token like "15a", giving "15".
     */
    static final Pattern houseNumberPattern = Pattern.compile("(\\d+)[A-Za-zа-яА-Я]?");
    private static final Pattern nonWordPattern = Pattern.compile("[^A-Za-zа-яА-Я0-9]");
    private static final Pattern emptyParensPattern = Pattern.compile("\\(\\)");
    /**
     * "12 3 Lenina" gives group 1 "12 " and group 2 "3 Lenina".
     */
    private static final Pattern housePrefixPattern = Pattern.compile("^(\\d+\\s)(\\d+.*)");
    static final Pattern streetWordPattern = Pattern.compile("[0-9]+ [A-Za-zа-яА-Я]+");
    private static final Pattern startsWithDigitPattern = Pattern.compile("^\\d+.*");
    private static final Pattern containsDigitPattern = Pattern.compile(".*\\d+.*$");
    /**
     * Trailing letters right after a digit or whitespace: "Lenina 5a" gives "a"; the next patterns
     * take "/a" from "Lenina 5/a", " k2" from "Lenina 5 k2" and "Lenina " from "Lenina 5".
     */
    private static final Pattern trailingWordPattern = Pattern.compile(".*(?<=\\d|\\s)(\\p{L}+)$");
    private static final Pattern slashWordPattern = Pattern.compile(".*(?<=\\d)([\\\\/]\\p{L}+)$");
    private static final Pattern digitsTailPattern = Pattern.compile(".*(?<=\\d)(\\D+\\d+)$");
    private static final Pattern trailingNumberPattern = Pattern.compile("(.*\\D)\\d+$");
    /**
     * The lazy prefix finds the earliest start, so "Lenina 15 2" gives "15 2".
     */
    private static final Pattern houseNumbersPattern = Pattern.compile(".*?(?<=\\d|\\s)(\\d+\\s+\\d+)$");

    /**
     * City matching is done on upper-cased tokens, since the alternation is upper-cased.
     */
    static class PatternSet {
        Pattern houseMatchPattern;
        Pattern cityMatchPattern;
        Pattern streetMatchPattern;

        PatternSet(Pattern houseMatchPattern, Pattern cityMatchPattern, Pattern streetMatchPattern) {
            this.houseMatchPattern = houseMatchPattern;
            this.cityMatchPattern = cityMatchPattern;
            this.streetMatchPattern = streetMatchPattern;
        }
    }

    static {
        // Runs after the Pattern fields above are set; cityPattern has no initializer, so the
        // value set here stays.
        initCityPattern();
    }

    /**
     * Normalises the text after the first comma (non-alphanumerics to spaces, spaces before
     * digits, ignored words removed) and returns its first delimiterPattern piece, trimmed; null
     * when the input is null or has no comma.
     */
    public static String extractCityName(String address) {
        if (address != null) {
            int i = address.indexOf(",");
            if (i != -1)
                return StringListUtils.delimiterPattern.split(removeIgnoredWords(insertSpaceBeforeDigits(replaceNonAlnumWithSpace(address.substring(i+1)))), 0)[0].trim();
        }
        return null;
    }

    /** Поиск города в адресе по всем сохранённым городам от длинного к короткому. */
    public static String findCityInAddress(String address) {
        // Longest names are tried first so a long name wins over a shorter one inside it; settings
        // names are tried only after all repository cities. Both lists are sorted in place.
        List<CityInfo> cities = CityRepository.getInstance().getCities(true);
        Collections.sort(cities, cityInfoLengthComparator());
        for (CityInfo city : cities) {
            if (TextUtils.isEmpty(city.getName())) {
                continue;
            }
            if (AddressAfterCreating.addressContainsCity(address, city.getName())) {
                return city.getName();
            }
        }
        ArrayList<String> names = AddressSettings.getSearchCityNames();
        Collections.sort(names, cityNameLengthComparator());
        for (String name : names) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            if (AddressAfterCreating.addressContainsCity(address, name)) {
                return name;
            }
        }
        return null;
    }

    /** Разбор строки адреса на город, улицу и дом по набору паттернов. */
    static HeuristicAddress parseAddress(String address, PatternSet patternSet, String reliableCity) {
        HeuristicAddress result = new HeuristicAddress();

        if (address == null || patternSet == null) {
            return result;
        }

        // The suffix is taken from the raw text and removed before normalisation, so it is not
        // read again as street or house.
        result.setPart(extractHouseNumber(address, patternSet.cityMatchPattern));

        if (!TextUtils.isEmpty(result.getPart())) {
            address = SpanUtils.replace(address, result.getPart(), "");
        }

        String cleaned = replaceNonAlnumWithSpace(address);
        cleaned = insertSpaceBeforeDigits(cleaned);
        cleaned = insertSpaceAfterDigits(cleaned);
        cleaned = removeIgnoredWords(cleaned);

        String[] tokens = splitAddressTokens(cleaned, patternSet.cityMatchPattern);

        for (String token : tokens) {
            if (!token.isEmpty()) {
                // With a single token it always becomes the street. Otherwise the first house-like
                // token sets the house and the first token equal to a city name sets the city;
                // repeats fall through to the street.
                if (tokens.length > 1) {
                    Matcher matcher = patternSet.houseMatchPattern.matcher(token);
                    if (matcher.matches() && TextUtils.isEmpty(result.getHouse())) {
                        String houseNumber = matcher.group(1);
                        if (houseNumber != null) {
                            result.setHouse(nonWordPattern.matcher(houseNumber).replaceAll(""));
                        }
                        continue;
                    } else if (patternSet.cityMatchPattern.matcher(token.toUpperCase()).matches()
                            && TextUtils.isEmpty(result.getCity())) {
                        result.setCity(nonWordPattern.matcher(token).replaceAll(""));
                        continue;
                    }
                }
                // A '*' token replaces the street collected so far; other tokens are appended
                // after a space.
                if (patternSet.streetMatchPattern.matcher(token).matches()) {
                    result.setStreet(token.replace("*", " "));
                } else if (!TextUtils.isEmpty(result.getStreet())) {
                    result.setStreet(result.getStreet() + " " + token);
                } else {
                    result.setStreet(token);
                }
            }
        }

        // Fix-ups run in order: a lone number moves from house to street, a house without a city
        // takes reliableCity, a city without a street also becomes the street. "Lenina 12" (Lenina
        // not a city, no ignored words) yields street "Lenina", house "12", city reliableCity.
        if (!TextUtils.isEmpty(result.getHouse()) && TextUtils.isEmpty(result.getStreet())) {
            result.setStreet(result.getHouse());
            result.setHouse(null);
        }
        if (TextUtils.isEmpty(result.getCity()) && !TextUtils.isEmpty(result.getHouse())) {
            result.setCity(reliableCity);
        }
        if (!TextUtils.isEmpty(result.getCity()) && TextUtils.isEmpty(result.getStreet())) {
            result.setStreet(result.getCity());
        }
        String msg = String.format("Строка разобрана по токенам, результат: город %1$s, улица %2$s, дом %3$s %4$s", result.getCity(), result.getStreet(), result.getHouse(), result.getPart());
        ErrorLogger.getInstance().log(AddressParser.class, "SMATR_SEARCH", msg);

        // Cuts trailing digits off the street: "Lenina 5" becomes "Lenina"; an all-digit street
        // has no non-digit before them and is kept.
        if (result.getStreet() != null) {
            Matcher m = trailingNumberPattern.matcher(result.getStreet());
            if (m.matches() && (m.group(1) != null)) {
                result.setStreet(m.group(1).trim());
            }
        }
        // With no house token, the suffix becomes the house.
        if (result.getPart() != null && !result.getPart().isEmpty() &&
                (result.getHouse() == null || result.getHouse().isEmpty())) {
            result.setHouse(result.getPart());
            result.setPart(null);
        }
        return result;
    }

    /**
     * Repository names first, then the current city and non-null settings names, each added only
     * if StringListUtils.contains does not find it.
     */
    static ArrayList getAllCityNames() {
        ArrayList<String> cityNames = new ArrayList<>();
        List<CityInfo> allCities = CityRepository.getInstance().getCities(true);
        for (CityInfo city : allCities) {
            cityNames.add(city.getName());
        }
        String currentCityName = null;
        CityInfo currentCity = CityRepository.getInstance().getCurrentCity();
        if (currentCity != null) {
            currentCityName = currentCity.getName();
        }
        if (currentCityName != null && !StringListUtils.contains(cityNames, currentCityName)) {
            cityNames.add(currentCityName);
        }

        ArrayList<String> vtmGroupCityNames = AddressSettings.getSearchCityNames();
        for (String cityName : vtmGroupCityNames) {
            if (!StringListUtils.contains(cityNames, cityName) && cityName != null) {
                cityNames.add(cityName);
            }
        }
        return cityNames;
    }

    private static Comparator<String> cityNameLengthComparator() {
        return (a, b) -> compareByLengthDesc(a, b);
    }

    private static Comparator<CityInfo> cityInfoLengthComparator() {
        return (a, b) -> compareCityInfoByLength(a, b);
    }

    // *** City pattern helpers ***

    public static String getCurrentCityName() {
        CityInfo currentCity = CityRepository.getInstance().getCurrentCity();
        if (currentCity != null) {
            return currentCity.getName();
        }
        List<CityInfo> cities = CityRepository.getInstance().getCities(true);
        if (cities.size() > 0) {
            CityInfo city = cities.get(0);
            if (city != null) {
                return city.getName();
            }
        }
        return "";
    }

    /**
     * Captures the cityPattern current now; a later initCityPattern call does not change sets
     * already built.
     */
    static PatternSet createPatternSet() {
        return new PatternSet(houseNumberPattern, cityPattern, streetStarPattern);
    }

    private static Pattern cityPattern;

    public static void initCityPattern() {
        // extractHouseNumber and splitAddressTokens recover names by splitting this pattern's
        // source on '|'.
        cityPattern = Pattern.compile(TextUtils.join("|", getAllCityNames()).toUpperCase());
    }

    private static int compareByLengthDesc(String a, String b) {
        // Subtracting lengths cannot overflow, as both are non-negative.
        return b.length() - a.length();
    }

    private static int compareCityInfoByLength(CityInfo a, CityInfo b) {
        return b.getName().length() - a.getName().length();
    }

    // *** Token helpers ***

    /** Выделение номера дома из строки по шаблонам. */
    static String extractHouseNumber(String address, Pattern cityMatchPattern) {

        // City-name tokens are dropped before the tail is examined.
        if (!TextUtils.isEmpty(address) && cityMatchPattern != null) {
            List<String> nameList = Arrays.asList(cityMatchPattern.toString().split("\\|"));
            StringTokenizer tokenizer = new StringTokenizer(address);
            StringBuilder sb = new StringBuilder();
            while (tokenizer.hasMoreElements()) {
                String token = tokenizer.nextToken();
                if (StringListUtils.contains(nameList, token)) {
                    continue;
                }
                sb.append(token).append(" ");
            }

            String stripped = sb.toString().trim();
            String streetName = null;

            // A leading number is removed as a house in front of the street, so "12 Lenina 5a" is
            // examined as "Lenina 5a".
            if (startsWithDigitPattern.matcher(stripped).matches()) {
                // Удаляем цифры в начале строки, оставляя остальное в streetName
                StringBuilder trimmed = new StringBuilder();
                boolean foundDigit = false;
                for (int i = 0, N = stripped.length(); i < N; ++i) {
                    if (foundDigit || !Character.isDigit(stripped.charAt(i))) {
                        foundDigit = true;
                        trimmed.append(stripped.charAt(i));
                    }
                }
                streetName = trimmed.toString().trim();
            }

            // No digit means no house, so no suffix.
            if (!containsDigitPattern.matcher((streetName != null) ? streetName : stripped).matches()) {
                return "";
            }

            // Последнее слово или слово через пробел/слеш в конце
            Matcher m = trailingWordPattern.matcher((streetName != null) ? streetName : stripped);
            // The four tail patterns are tried in fixed order and the first match wins: trailing
            // letters, two numbers, separator plus digits, slash plus letters.
            if (m.find()) {
                String tailWord = m.group(1);
                if (tailWord != null) {
                    return tailWord.replaceAll(" ", "");
                }
            }
            Matcher mm = houseNumbersPattern.matcher((streetName != null) ? streetName : stripped);
            if (mm.find()) {
                String tailWords = mm.group(1);
                if (tailWords != null) {
                    return tailWords.trim();
                }
            }
            Matcher mmm = digitsTailPattern.matcher((streetName != null) ? streetName : stripped);
            if (mmm.find()) {
                String tailWords = mmm.group(1);
                if (tailWords != null) {
                    return tailWords.trim();
                }
            }
            Matcher mmmm = slashWordPattern.matcher((streetName != null) ? streetName : stripped);
            if (mmmm.find()) {
                String tailWord = mmmm.group(1);
                if (tailWord != null) {
                    return tailWord.replaceAll(" ", "");
                }
            }
        }
        return "";
    }

    /** Удаление подстроки и пустых скобок из результата. */
    static String removeSubstring(String string, String substring) {
        // substring is applied as a regular expression, then any "()" left is removed: "Lenina
        // (Tver)" without "Tver" becomes "Lenina ".
        if (TextUtils.isEmpty(substring)) {
            return string;
        }
        string = string.replaceAll(substring, "");

        Matcher m = emptyParensPattern.matcher(string);
        string = m.replaceAll("");

        return string;
    }

    /** Удаление игнорируемых слов из строки. */
    public static String removeIgnoredWords(String string) {
        try {
            // Each resource word is regex source. Entries starting with '-' are removed anywhere,
            // ignoring case, with an optional dot; others only as whole words bounded by spaces or
            // ends, replaced by a space and trimmed. A bad pattern is logged and the text
            // processed so far returned.
            String[] ignoredWords = TaxophoneApplication.instance().getResources()
                    .getStringArray(R.array.ignoredWords);
            if (ignoredWords.length > 0) {
                if (string == null || string.equals("")) {
                    return string;
                }
                for (String word : ignoredWords) {
                    if (word.startsWith("-")) {
                        string = string.replaceAll("(?i)" + word + "\\.?", "");
                    } else {
                        string = string.replaceAll("( |^)(?i)" + word + "\\.?( |$)", " ");
                        string = string.trim();
                    }
                }
            }
        } catch (PatternSyntaxException e) {
            ErrorLogger.getInstance().log(e);
        }
        return string;
    }

    /** Замена всех неалфанумерических символов на пробел. */
    static String replaceNonAlnumWithSpace(String input) {
        // Length is kept; every char failing Character.isLetterOrDigit becomes a space. Input must
        // not be null.
        StringBuilder string = new StringBuilder(input);
        for (int i = 0; i < string.length(); i++) {
            if (!Character.isLetterOrDigit(string.charAt(i))) {
                string.replace(i, i + 1, " ");
            }
        }
        return string.toString();
    }

    /** Разбивает адрес на токены, сохранив "дом улица" как один токен если нужно. */
    static String[] splitAddressTokens(String address, Pattern cityMatchPattern) {
        // "12 3 Lenina" gives ["12*", "3", "Lenina"], so the leading number becomes a street
        // token.
        Matcher m = housePrefixPattern.matcher(address);
        boolean hasHousePrefix = m.matches();
        if (hasHousePrefix) {
            String housePrefix = m.group(1); //first digits and space
            String[] withoutHouse = (m.group(2) != null) ? m.group(2).split(" ") : new String[0];
            String[] fullTokens = new String[withoutHouse.length + 1];
            fullTokens[0] = (housePrefix != null) ? housePrefix.replaceAll(" ", "*") : "";
            System.arraycopy(withoutHouse, 0, fullTokens, 1, withoutHouse.length);
            return fullTokens;
        }

        String[] tokens = address.split(" ");
        List<String> nameList = Arrays.asList(cityMatchPattern.toString().split("\\|"));
        // The first non-city number-word pair is joined with '*' wherever it occurs: "1 Maya 5"
        // gives ["1*Maya", "5"], keeping a numbered street from being read as a house.
        for (int i = 0; i < tokens.length; ++i) {
            String token = tokens[i];
            if (token != null &&
                    i < tokens.length - 1 &&
                    !StringListUtils.contains(nameList, token) &&  //не город
                    !StringListUtils.contains(nameList, tokens[i + 1])) { //следующий не город

                String streetPart = tokens[i] + " " + tokens[i + 1];

                if (streetWordPattern.matcher(streetPart).matches()) {
                    return address.replace(streetPart, streetPart.replace(" ", "*")).split(" ");
                }

            }
        }
        return tokens;
    }

    static String insertSpaceAfterDigits(String input) {
        if ((input == null) || input.isEmpty()) {
            return "";
        }

        StringBuilder string = new StringBuilder(input);
        boolean digits = true;

        int index = 0;
        //ищем последнее появления цифр в начале строки
        while (digits && index < string.length()) {
            if (!Character.isDigit(string.charAt(index)))
                digits = false;
            else
                ++index;
        }
        // "12a" becomes "12 a". For an all-digit string digits stays true, which also keeps charAt
        // within bounds.
        if (index > 0 && !digits && string.charAt(index) != ' ') {
            string.insert(index, ' ');
        }
        return string.toString();
    }

    static String insertSpaceBeforeDigits(String input) {
        if ((input == null) || input.isEmpty()) {
            return "";
        }

        StringBuilder string = new StringBuilder(input);

        int length = string.length();
        // "Lenina12" becomes "Lenina 12". The bound is re-read as the text grows, and after an
        // insert the digit follows a space, so it is not split twice.
        for (int i = 1; i < string.length(); i++)
            if (Character.isDigit(string.charAt(i)) && string.charAt(i - 1) != ' ' && !Character.isDigit(string.charAt(i - 1)))
                string.insert(i, ' ');
        return string.toString();
    }
}
