package ru.tinkoff.decoro.watchers;

import ru.tinkoff.decoro.MaskImpl;

/** Stand-in for decoro's MaskFormatWatcher: formats the text it watches with one mask. */
public class MaskFormatWatcher extends FormatWatcher {
    private final MaskImpl mask;

    public MaskFormatWatcher(MaskImpl mask) {
        this.mask = mask;
    }

    @Override
    protected MaskImpl createMask() {
        mask.clear();
        return mask;
    }
}
