package com.zenrenix.taxophone.provider.application_provider.models;

/** The colour scheme the user chose: follow the system, always dark, or always light. */
public enum DarkMode {
    SYSTEM,
    DARK,
    WHITE
}
