package com.daldavex.mobile.runtime.device

/**
Selectable ringtones. Each tone is a short repeating cadence of
(frequency, duration) steps; a frequency of 0 is a pause. A [SILENT] tone has
no steps and plays nothing.
 */
enum class Ringtone(val label: String, val steps: List<ToneStep>) {
    /**
     * Period sums to 2420 ms: 180+60+300+140+180+60+300+1200.
     */
    AMBIENT(
        "Ambient",
        listOf(
            ToneStep(660, 180), ToneStep(0, 60), ToneStep(880, 300), ToneStep(0, 140),
            ToneStep(660, 180), ToneStep(0, 60), ToneStep(880, 300), ToneStep(0, 1200),
        ),
    ),
    CLASSIC("Classic", listOf(ToneStep(440, 400), ToneStep(0, 200), ToneStep(440, 400), ToneStep(0, 2000))),
    URGENT("Urgent", listOf(
        ToneStep(988, 120), ToneStep(0, 80), ToneStep(988, 120), ToneStep(0, 80),
        ToneStep(988, 120), ToneStep(0, 80), ToneStep(988, 120), ToneStep(0, 900),
    )),
    SOFT("Soft", listOf(ToneStep(587, 260), ToneStep(0, 90), ToneStep(494, 260), ToneStep(0, 90), ToneStep(392, 420), ToneStep(0, 1500))),
    /**
     * With no steps its cycleMs is 0, so callers looping on the cadence must not divide by or wait
     * on it.
     */
    SILENT("Silent", emptyList()),
    ;

    /** Total cadence period in milliseconds. */
    val cycleMs: Int get() = steps.sumOf { it.ms }

    companion object {
        val DEFAULT: Ringtone = AMBIENT

        /** Resolve a persisted tone name back to a [Ringtone]; default on miss. */
        fun byName(name: String?): Ringtone =
            entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) } ?: DEFAULT
    }
}
