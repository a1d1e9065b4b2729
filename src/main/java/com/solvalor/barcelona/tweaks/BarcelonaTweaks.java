package com.solvalor.barcelona.tweaks;

/**
 * Debug switches. All are off; turn one on here in a debug build to see the matching ad events
 * on screen (see AdDebugging).
 */
public final class BarcelonaTweaks {
    private static final boolean DEBUG_AD_REQUESTS = false;
    private static final boolean DEBUG_AD_MANUAL_IMPRESSIONS = false;
    private static final boolean DEBUG_AD_FAILURES = false;
    private static final boolean DEBUG_AD_RESPONSES = false;

    /**
     * Never instantiated; the class holds only static switches.
     */
    private BarcelonaTweaks() {}

    /**
     * Each switch is a compile-time constant, so flipping one means editing it here; nothing
     * changes it at runtime.
     */
    public static boolean getDebugAdRequests() {
        return DEBUG_AD_REQUESTS;
    }

    public static boolean getDebugAdManualImpressions() {
        return DEBUG_AD_MANUAL_IMPRESSIONS;
    }

    public static boolean getDebugAdFailures() {
        return DEBUG_AD_FAILURES;
    }

    public static boolean getDebugAdResponses() {
        return DEBUG_AD_RESPONSES;
    }
}
