package drag;

/**
 * Told how a drag of a panel or sheet goes: when it starts and where the panel ends up.
 */
public interface DragCallback {

    /** The finger started moving the panel. */
    void onDragStarted();

    /** The panel ended up expanded (moved up, or restored to its full size). */
    void onMovedUp();

    /** The panel ended up collapsed (moved down). */
    void onMovedDown();

    /**
     * The panel went down to its intermediate (pre-screen) position. Hosts without such a position
     * treat it as collapsed.
     */
    default void onMovedToPrePosition() {
        onMovedDown();
    }
}
