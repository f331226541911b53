package ui.pin;

/**
 * What the PIN presenter asks of its screen: closing it, progress, errors and the biometric hints.
 */
public interface PinNavigator {
    void close();

    void showError(int messageRes);

    void showProgress(boolean status);

    void hideKeyboard();

    void showBiometricError();
}
