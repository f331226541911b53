package listeners;

/**
 * What the start-up screen's parts (error screens, PIN and fingerprint screens, network watch)
 * ask of the start-up screen.
 */
public interface StartupListener {
    /** Loads the server data and routes on. */
    void startMainFlow();

    /** Applies what the launching intent asks for. */
    void updateIntentState();

    void onCloseScreen();

    void onFinishRequested();

    /** The PIN screen's "try again". */
    void onRetry();

    /** An error screen's "refresh": load again. */
    void onRefresh();

    void onFingerprintRequested();

    void openExternalLink();

    /** The unsupported-version screen's "update". */
    void openStore();

    void onFingerprintDeclined();

    /** A new PIN was entered twice. */
    void onBiometricSuccess(String pin);

    /** The fingerprint offer was accepted. */
    void onBiometricFallback();

    void onPermissionGranted();

    void onSessionExpired();

    /** A PIN was entered to unlock. */
    void onBiometricChecked(String pin);

    void onNavigateBack();
}
