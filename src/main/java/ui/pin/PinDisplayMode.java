package ui.pin;

/**
 * The step the PIN screen shows: NONE (PIN off, the intro is shown), INTRO, CODE_INPUT (a new PIN
 * is entered twice), FINGER_INFO (the offer to use the fingerprint), CODE_RESET (a PIN is set; the
 * user may reset it).
 */
public enum PinDisplayMode {
    NONE,
    INTRO,
    CODE_INPUT,
    FINGER_INFO,
    CODE_RESET
}
