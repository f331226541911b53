package permissions;

/** The answer to one runtime permission request. */
public class PermissionResult {
    public final String name;
    public final boolean granted;
    /** Denied, but the system would still ask again ("don't ask again" not ticked). */
    public final boolean shouldShowRationale;

    public PermissionResult(String name, boolean granted) {
        this(name, granted, false);
    }

    public PermissionResult(String name, boolean granted, boolean shouldShowRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRationale = shouldShowRationale;
    }
}
