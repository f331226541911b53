package dragevents;

/**
 * Hands out the holder a bottom sheet drag event is described with. Touch events come one at a
 * time on the main thread and each is handled before the next arrives, so one holder serves them
 * all: every call gets the same instance, whose fields the caller sets anew for each event.
 */
public final class DragEventHolderPool {

    private static final DragEventHolder HOLDER = new DragEventHolder();

    private DragEventHolderPool() {
    }

    public static DragEventHolder obtain() {
        return HOLDER;
    }
}
