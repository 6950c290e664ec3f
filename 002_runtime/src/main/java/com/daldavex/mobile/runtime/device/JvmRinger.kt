package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.ProviderState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Synthesises ringtones, no res/raw needed. Each [ToneStep] is a sine burst at the
 * given freq (0 = silence) held for [ToneStep.ms]; a ~5ms linear fade keeps step boundaries
 * click-free. 16-bit mono.
 */
class JvmRinger : BaseDeviceProvider("ringer", "synthesised ringer"), Ringer {

    /**
     * Probing for line support once; any audio-system failure just reports no sound.
     */
    override val canMakeSound: Boolean = try {
        AudioSystem.isLineSupported(DataLine.Info(SourceDataLine::class.java, FORMAT))
    } catch (_: Throwable) {
        false
    }

    private val ringing = AtomicBoolean(false)
    // Each ring takes the next number, so a worker left over from a stopped ring stops at its next
    // step even when a new ring has set the flag again, and does not clear the new ring's flag.
    private val generation = AtomicInteger(0)
    private var worker: Thread? = null

    override fun healthCheck(): Boolean = canMakeSound

    override fun measure(): JsonObject = buildJsonObject {
        put("device", deviceId)
        put("can_make_sound", canMakeSound)
        put("ringing", ringing.get())
        put("sample_rate", SAMPLE_RATE.toInt())
    }

    override fun attach(): Boolean {
        current = if (canMakeSound) ProviderState.ONLINE else ProviderState.DEGRADED
        return canMakeSound
    }

    override fun detach(): Boolean {
        stopRinging()
        current = ProviderState.DETACHED
        return true
    }

    override fun startRinging(tone: Ringtone, volume: Float) {
        if (!canMakeSound || tone.steps.isEmpty() || volume <= 0f) return
        // Only one ringing thread at a time; a second call while ringing is ignored.
        if (!ringing.compareAndSet(false, true)) return  // already ringing
        val mine = generation.incrementAndGet()
        worker = thread(isDaemon = true, name = "ambient-ringer") {
            try { play(tone, volume) { ringing.get() && generation.get() == mine } } catch (_: Throwable) { /* audio best-effort */ }
            // The flag is cleared on every exit path of the current ring, so a failed or finished
            // ring allows a later startRinging.
            if (generation.get() == mine) ringing.set(false)
        }
    }

    override fun stopRinging() {
        ringing.set(false)
        // Join is bounded to 400 ms so detach cannot hang on a blocked audio write.
        worker?.let { try { it.join(400) } catch (_: Throwable) {} }
        worker = null
    }

    override fun preview(tone: Ringtone, volume: Float) {
        if (!canMakeSound || tone.steps.isEmpty() || volume <= 0f) return
        stopRinging()
        // Not tied to the ringing flag, so stopRinging() does not cut a preview short.
        thread(isDaemon = true, name = "ambient-ringer-preview") {
            try { play(tone, volume, once = true) { true } } catch (_: Throwable) {}
        }
    }

    /** Drive the tone sequence to the line, repeating unless [once], until [keepGoing] flips false. */
    private fun play(tone: Ringtone, volume: Float, once: Boolean = false, keepGoing: () -> Boolean) {
        val line: SourceDataLine = try {
            AudioSystem.getSourceDataLine(FORMAT)
        } catch (_: LineUnavailableException) {
            return
        }
        try {
            line.open(FORMAT, BUFFER_BYTES)
            line.start()
            do {
                for (step in tone.steps) {
                    if (!keepGoing()) break
                    writeStep(line, step, volume)
                }
            } while (!once && keepGoing())
            // Drain plays out what is buffered when the tone ends naturally; flush drops it when
            // ringing was stopped, so sound ends at once.
            if (keepGoing()) line.drain() else line.flush()
        } catch (_: LineUnavailableException) {
            // no audio device / busy; silent
        } finally {
            try { line.stop() } catch (_: Throwable) {}
            try { line.close() } catch (_: Throwable) {}
        }
    }

    /** Render one (freq, ms) step to PCM and block in line.write. Linear fade-in/out. */
    private fun writeStep(line: SourceDataLine, step: ToneStep, volume: Float) {
        // Frame count for one step: a 250 ms step gives 44100 * 250 / 1000 = 11025 frames, 22050
        // bytes at two bytes per 16-bit mono frame.
        val frames = (SAMPLE_RATE * step.ms / 1000.0).toInt()
        if (frames <= 0) return
        val buf = ByteArray(frames * 2)
        if (step.hz > 0) {
            // Fade is capped at half the step so fade-in and fade-out never overlap; a 4 ms step
            // (176 frames) fades 88 frames each way.
            val fade = min(FADE_FRAMES, frames / 2)
            // Peak is 85% of full scale times volume clamped to 0..1, so the sine never reaches
            // clipping.
            val amp = Short.MAX_VALUE * 0.85 * volume.coerceIn(0f, 1f)
            for (i in 0 until frames) {
                val env = when {
                    i < fade -> i.toDouble() / fade
                    i >= frames - fade -> (frames - i).toDouble() / fade
                    else -> 1.0
                }
                val v = (sin(2 * PI * step.hz * i / SAMPLE_RATE) * amp * env).toInt()
                // Little-endian signed PCM to match FORMAT: low byte first, then the high byte.
                buf[2 * i] = (v and 0xFF).toByte()
                buf[2 * i + 1] = ((v shr 8) and 0xFF).toByte()
            }
        }
        // step.hz == 0 leaves buf zeroed - explicit silence.
        var off = 0
        while (off < buf.size) {
            val n = line.write(buf, off, buf.size - off)
            // A zero or negative write means the line was stopped or closed, so the loop gives up
            // on the rest of the step.
            if (n <= 0) break
            off += n
        }
    }

    private companion object {
        const val SAMPLE_RATE = 44100f
        const val FADE_FRAMES = 220                 // ~5ms anti-click fade
        /**
         * 8820 bytes is 4410 frames at two bytes each, 100 ms at 44100 Hz.
         */
        const val BUFFER_BYTES = 8820               // ~100ms line buffer
        val FORMAT = AudioFormat(SAMPLE_RATE, 16, 1, true, false)
    }
}
