package ru.tinkoff.decoro;

import ru.tinkoff.decoro.slots.Slot;

/**
 * Stand-in for decoro's MaskImpl (ru.tinkoff.decoro, not served by Maven Central): a mask made of
 * slots that formats input put into it. A terminated mask takes no input past its last slot.
 */
public class MaskImpl {
    private final Slot[] slots;

    private MaskImpl(Slot[] slots) {
        this.slots = new Slot[slots.length];
        for (int i = 0; i < slots.length; i++) {
            this.slots[i] = slots[i].copy();
        }
    }

    public static MaskImpl createTerminated(Slot[] slots) {
        return new MaskImpl(slots);
    }

    /** Clears what was put in. */
    public void clear() {
        for (Slot slot : slots) {
            slot.setValue(null);
        }
    }

    /**
     * Puts the input in from the first slot on: a hardcoded slot swallows its own character and is
     * stepped over otherwise; a digit slot takes the next digit, other characters are dropped.
     * Returns the position after the last character put in.
     */
    public int insertFront(CharSequence input) {
        int slot = 0;
        int end = 0;
        if (input == null) {
            return 0;
        }
        for (int i = 0; i < input.length() && slot < slots.length; i++) {
            char c = input.charAt(i);
            int s = slot;
            while (s < slots.length && slots[s].hardcoded() && !slots[s].absorbs(c)) {
                s++;
            }
            if (s >= slots.length) {
                break;
            }
            if (slots[s].hardcoded()) {
                slot = s + 1;
            } else if (slots[s].canInsert(c)) {
                slots[s].setValue(c);
                slot = s + 1;
                end = slot;
            }
        }
        return end;
    }

    /** The formatted text, up to the last slot that holds input. */
    @Override
    public String toString() {
        int last = -1;
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].hardcoded() && slots[i].getValue() != null) {
                last = i;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            Character value = slots[i].getValue();
            if (value != null) {
                sb.append(value.charValue());
            }
        }
        return sb.toString();
    }
}
