package com.zenrenix.taxophone.provider.auth_provider.internal;

/**
 * The symbols of the phone masks the taxi server sends (e.g. "+7 (###) ###-##-##"): each
 * {@link #oldSymbol} stands for one digit and becomes the digit slot {@link #newSymbol} that the
 * mask parser (UnderscoreDigitSlotsParser) reads.
 */
public final class PhoneMaskSymbols {
    /** A digit in the server's mask. */
    public static final char oldSymbol = '#';
    /** A digit slot for the mask parser. */
    public static final char newSymbol = '_';

    private PhoneMaskSymbols() {
    }
}
