/*
 * Lists the three phases a control plan can cover; each carries a label that toString returns, so
 * UI lists show the label rather than the constant name.
 */
package com.velletor.controlPlan;

/**
 * Phase a control plan covers.
 */
public enum ControlPlanLevel {
    PROTOTYPE("Prototype"),
    PRE_LAUNCH("Pre-Launch"),
    PRODUCTION("Production");

    private final String displayName;
    ControlPlanLevel(String displayName) { this.displayName = displayName; }
    public String getDisplayName() { return displayName; }

    @Override
    public String toString() { return displayName; }
}
