package ru.tinkoff.decoro.slots;

/** Stand-in for decoro's predefined masks: the Russian phone number "+7 (___) ___-__-__". */
public final class PredefinedSlots {
    private PredefinedSlots() {
    }

    public static final Slot[] RUS_PHONE_NUMBER = {
            Slot.hardcodedSlot('+'), Slot.hardcodedSlot('7'), Slot.hardcodedSlot(' '), Slot.hardcodedSlot('('),
            Slot.digit(), Slot.digit(), Slot.digit(),
            Slot.hardcodedSlot(')'), Slot.hardcodedSlot(' '),
            Slot.digit(), Slot.digit(), Slot.digit(),
            Slot.hardcodedSlot('-'),
            Slot.digit(), Slot.digit(),
            Slot.hardcodedSlot('-'),
            Slot.digit(), Slot.digit(),
    };
}
