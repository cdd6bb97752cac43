package com.privatix.clientmod;

/**
 * Client-side camera shake: {@link #add} kicks the shake magnitude, {@link #tick}
 * decays it, and {@link #currentDegrees} exposes it for perturbing the view.
 * Pure visual feel.
 */
public final class CameraShake {
    private CameraShake() {}

    /** Current magnitude in degrees. */
    private static volatile float amp = 0f;
    /** Hard cap on the magnitude. */
    private static final float MAX = 8f;

    /** Kick the shake to at least {@code degrees} (capped at {@link #MAX}). */
    public static void add(float degrees) {
        // Zero or negative kicks are ignored.
        if (degrees <= 0f) return;
        // Keep the stronger of the current shake and the new kick.
        amp = Math.min(MAX, Math.max(amp, degrees));
    }

    /** Decays the shake by a fixed step, never below zero. */
    public static void tick() {
        if (amp > 0f) {
            // Decays 0.6 degrees per tick, so a 7-degree kick fades out in 12 ticks.
            amp -= 0.6f;
            if (amp < 0f) amp = 0f;
        }
    }

    /** Current magnitude in degrees. */
    public static float currentDegrees() { return amp; }
}
