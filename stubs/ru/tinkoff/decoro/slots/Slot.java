package ru.tinkoff.decoro.slots;

/**
 * Stand-in for decoro's slot (ru.tinkoff.decoro, not served by Maven Central): one position of a
 * mask, either a fixed (hardcoded) character or an input place that takes one digit.
 */
public final class Slot {
    private final boolean hardcoded;
    private final char fixed;
    private Character value;

    private Slot(boolean hardcoded, char fixed) {
        this.hardcoded = hardcoded;
        this.fixed = fixed;
    }

    public static Slot hardcodedSlot(char value) {
        return new Slot(true, value);
    }

    public static Slot digit() {
        return new Slot(false, '_');
    }

    public boolean hardcoded() {
        return hardcoded;
    }

    /** The character shown: the fixed one, or the digit put in (null while empty). */
    public Character getValue() {
        return hardcoded ? Character.valueOf(fixed) : value;
    }

    /** Whether the input character fits this slot: a digit slot takes digits only. */
    public boolean canInsert(char c) {
        return !hardcoded && Character.isDigit(c);
    }

    /** A hardcoded slot swallows input equal to its own character. */
    public boolean absorbs(char c) {
        return hardcoded && fixed == c;
    }

    public void setValue(Character value) {
        if (!hardcoded) {
            this.value = value;
        }
    }

    public Slot copy() {
        Slot slot = new Slot(hardcoded, fixed);
        slot.value = value;
        return slot;
    }
}
