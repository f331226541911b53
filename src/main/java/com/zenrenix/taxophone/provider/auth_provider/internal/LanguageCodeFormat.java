package com.zenrenix.taxophone.provider.auth_provider.internal;

/**
 * The phone format of the user's language as the server gives it: {@link #REPLACED} marks a digit
 * and is swapped for {@link #REPLACEMENT}, the digit slot of the mask parser.
 */
public final class LanguageCodeFormat {
    public static final String REPLACED = String.valueOf(PhoneMaskSymbols.oldSymbol);
    public static final String REPLACEMENT = String.valueOf(PhoneMaskSymbols.newSymbol);

    private LanguageCodeFormat() {
    }
}
