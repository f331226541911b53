package ru.tinkoff.decoro.parser;

import ru.tinkoff.decoro.slots.Slot;

/**
 * Stand-in for decoro's parser: each '_' of the template becomes a digit slot, every other
 * character a hardcoded slot.
 */
public class UnderscoreDigitSlotsParser {

    public Slot[] parseSlots(CharSequence rawSlots) {
        if (rawSlots == null) {
            throw new IllegalArgumentException("String representation of the mask's slots is null");
        }
        Slot[] slots = new Slot[rawSlots.length()];
        for (int i = 0; i < rawSlots.length(); i++) {
            char c = rawSlots.charAt(i);
            slots[i] = c == '_' ? Slot.digit() : Slot.hardcodedSlot(c);
        }
        return slots;
    }
}
