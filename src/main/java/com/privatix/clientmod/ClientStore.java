package com.privatix.clientmod;

/** Holds the most recent state received from the server; rendered while fresh. */
public final class ClientStore {
    private static final long TIMEOUT_MS = 750; // hide overlay if no fresh state arrives

    /**
     * volatile so that values set by update() and stop() are visible to current() callers on other
     * threads.
     */
    private static volatile PrivatixClientState latest;
    // Set by update(), cleared by stop().
    private static volatile boolean active = false;

    private ClientStore() {}

    public static void update(PrivatixClientState state) {
        if (state != null) {
            latest = state;
            active = true;
        }
    }

    /** Stop rendering and forget the previous match immediately. */
    public static void stop() {
        active = false;
        latest = null;
    }

    /** Null when no fresh state is available. */
    public static PrivatixClientState current() {
        // latest is read once, so a concurrent stop() cannot null it between the checks below.
        PrivatixClientState s = latest;
        if (!active || s == null) return null;
        // receivedNanos must come from System.nanoTime. A state 800 ms old exceeds 750 and reads
        // as null.
        long ageMs = (System.nanoTime() - s.receivedNanos) / 1_000_000L;
        if (ageMs > TIMEOUT_MS) return null;
        return s;
    }

    public static boolean shouldRender() {
        return current() != null;
    }
}
