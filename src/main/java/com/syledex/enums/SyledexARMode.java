package com.syledex.enums;

/**
 * AR mode of the scanner view. Stored as its ordinal in JSON configs.
 */
public enum SyledexARMode {
    OFF,
    InteractiveDisabled,
    InteractiveEnabled,
    NonInteractive,
    MatchFilter
}
