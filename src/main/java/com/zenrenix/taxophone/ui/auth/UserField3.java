package com.zenrenix.taxophone.ui.auth;

/**
 * One field of the client's profile that sign-in asks for (the name, the email): its key, the
 * value the server holds and whether the profile needs it.
 */
public class UserField3 {
    private final String key;
    private final String value;
    private final boolean required;

    public UserField3(String key, String value, boolean required) {
        this.key = key;
        this.value = value;
        this.required = required;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isRequired() {
        return required;
    }

    /** A required field without a value still has to be filled in. */
    public boolean isMissing() {
        return required && (value == null || value.trim().isEmpty());
    }
}
