/*
 * Keeps one JSON machine document in storage and moves it through the OFFLINE, BOOTING, ONLINE and
 * SHUTTING_DOWN lifecycle states. Each public transition reads the stored document with state()
 * and checks lifecycle_state. It then builds a changed copy, records an event with appendEvent,
 * and saves the copy with write, which stamps updated_at. The machine identity lives in its own
 * file and is minted on first use; each completed boot raises its generation. Power-on runs named
 * stages in a fixed order and probes the two peers concurrently, and refreshFederation later
 * re-probes those peers on a live machine.
 */
package com.daldavex.mobile.runtime

import com.daldavex.mobile.runtime.device.DeviceRegistry
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

// ============================================================================
// MachineController — the machine's lifecycle state machine
//
// Every transition refuses from the wrong state, persists to machine.json
// and journals its event to the machine-events journal. Recovery resolves an
// interrupted BOOTING / SHUTTING_DOWN to OFFLINE.
// ============================================================================

class MachineController(
    private val storage: StateStorage,
    private val registry: ProviderRegistry,
    internal val federation: Federation,
    private val clock: Clock,
    private val ids: IdGenerator,
    private val devices: DeviceRegistry = DeviceRegistry(),
) {
    companion object {
        const val MACHINE_FILE = "machine.json"
        const val IDENTITY_FILE = "identity.json"
        const val RUNTIME_VERSION = "Ambient Mobile Runtime/1"
        const val EVENT_JOURNAL = "machine-events"
        /**
         * The in-document "events" array keeps only the newest EVENT_WINDOW entries, while every
         * event is also appended to the EVENT_JOURNAL journal.
         */
        const val EVENT_WINDOW = 16
    }

    // ---- identity: durable across power cycles ----------------------------

    fun identity(): MachineIdentity {
        // The first call mints an identity and persists it; every later call parses the stored
        // file, so the same identity survives restarts until a boot bumps its generation.
        val existing = storage.read(IDENTITY_FILE)
        if (existing != null) return MachineIdentity.fromJson(CanonicalJson.parse(existing))
        val minted = MachineIdentity.mint(clock, ids)
        storage.write(IDENTITY_FILE, CanonicalJson.stringify(minted.toJson()))
        return minted
    }

    /**
     * Only powerOn calls this, to persist the identity after raising its generation.
     */
    private fun writeIdentity(identity: MachineIdentity) {
        storage.write(IDENTITY_FILE, CanonicalJson.stringify(identity.toJson()))
    }

    // ---- state access ------------------------------------------------------

    fun state(): JsonObject {
        // When machine.json is absent, a synthesized OFFLINE document is returned but not written.
        // Building it calls identity(), which may create identity.json as a side effect.
        val raw = storage.read(MACHINE_FILE) ?: return offlineState()
        return CanonicalJson.parse(raw)
    }

    /**
     * A missing lifecycle_state key falls back to OFFLINE's wire string before valueOf is applied,
     * so only a stored string that valueOf rejects can make this throw.
     */
    fun lifecycleState(): LifecycleState =
        LifecycleState.valueOf(
            strOrNull(state(), "lifecycle_state") ?: LifecycleState.OFFLINE.wire)

    private fun offlineState(): JsonObject {
        val id = identity()
        return buildJsonObject {
            // Identity fields are put first, so any of the keys set below that share a name with
            // them overwrite the identity values.
            id.toJson().forEach { (k, v) -> put(k, v) }
            put("session", null as String?)
            put("lifecycle_state", LifecycleState.OFFLINE.wire)
            put("health", Health.OFFLINE.wire)
            putJsonObject("firmware") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("runtime") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("EISA") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("host_capabilities") {}
            putJsonObject("MSCAN") {}
            putJsonObject("devices") {}
            putJsonObject("eslot") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("coupling") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("ambient_network") { put("state", LifecycleState.OFFLINE.wire) }
            putJsonObject("workloads") {}
            putJsonObject("telemetry") {}
            putJsonObject("performance") {}
            put("events", JsonArray(emptyList()))
            put("updated_at", clock.nowUtcIso())
        }
    }

    /**
     * The caller's document is left unchanged; the returned copy carries the fresh updated_at, so
     * callers hold exactly what was stored.
     */
    private fun write(state: JsonObject): JsonObject {
        val stamped = JsonObject(state.toMutableMap().also {
            it["updated_at"] = JsonPrimitive(clock.nowUtcIso()) })
        storage.write(MACHINE_FILE, CanonicalJson.stringify(stamped))
        return stamped
    }

    /**
     * The journal is appended before the windowed copy is built. For example, 16 stored events
     * plus this one make 17, so takeLast keeps the newest 16 and drops the oldest. A missing or
     * non-array "events" value starts a new list.
     */
    private fun appendEvent(state: JsonObject, event: JsonObject): JsonObject {
        storage.appendJournal(EVENT_JOURNAL, CanonicalJson.line(event))
        val events = (state["events"] as? JsonArray)?.toMutableList() ?: mutableListOf()
        events.add(event)
        val window = if (events.size > EVENT_WINDOW) events.takeLast(EVENT_WINDOW) else events
        return JsonObject(state.toMutableMap().also { it["events"] = JsonArray(window) })
    }

    /**
     * extra runs after "event" and "at" are put, so it adds fields, and any key it reuses replaces
     * the earlier value.
     */
    private fun event(name: String, extra: JsonObjectBuilder.() -> Unit = {}): JsonObject =
        buildJsonObject {
            put("event", name)
            put("at", clock.nowUtcIso())
            extra()
        }

    // ---- recovery: resolve interrupted transitions --------------------------

    // Resolves interrupted BOOTING/SHUTTING_DOWN to OFFLINE.
    fun recoverInterruptedTransition(): JsonObject {
        // Recovery reads the persisted document, so it sees whatever state the last write left
        // behind, including BOOTING or SHUTTING_DOWN from an interrupted run.
        val current = state()
        val prior = strOrNull(current, "lifecycle_state") ?: LifecycleState.OFFLINE.wire
        // Any other state, OFFLINE included, is refused with LifecycleError, which recoverIfNeeded
        // turns into null.
        if (prior != LifecycleState.BOOTING.wire && prior != LifecycleState.SHUTTING_DOWN.wire) {
            throw LifecycleError("Recovery refused from $prior")
        }
        var next = JsonObject(current.toMutableMap().also {
            it["session"] = JsonNull
            it["lifecycle_state"] = JsonPrimitive(LifecycleState.OFFLINE.wire)
            it["health"] = JsonPrimitive(Health.OFFLINE.wire)
        })
        // Only sections present in the document are reset; absent keys are skipped. MSCAN,
        // devices, workloads, telemetry and performance are kept as they were.
        for (key in listOf("firmware", "runtime", "EISA", "eslot", "coupling", "ambient_network")) {
            val sub = obj(next, key) ?: continue
            next = JsonObject(next.toMutableMap().also {
                it[key] = JsonObject(sub.toMutableMap().also { m ->
                    m["state"] = JsonPrimitive(LifecycleState.OFFLINE.wire) })
            })
        }
        // The event records the state being recovered from, so the journal shows whether a boot or
        // a shutdown was cut short.
        next = appendEvent(next, event("INTERRUPTED_TRANSITION_RECOVERED") {
            put("from", prior) })
        return write(next)
    }

    /**
     * Only LifecycleError becomes null, meaning "nothing to recover"; any other exception from
     * storage or parsing propagates.
     */
    fun recoverIfNeeded(): JsonObject? = try {
        recoverInterruptedTransition()
    } catch (_: LifecycleError) {
        null
    }

    // ---- power-on: the boot sequence -------------------------------------------

    suspend fun powerOn(onStage: (BootStage) -> Unit = {}): JsonObject {
        val current = state()
        val lifecycle = strOrNull(current, "lifecycle_state") ?: LifecycleState.OFFLINE.wire
        if (lifecycle != LifecycleState.OFFLINE.wire) {
            throw LifecycleError("Power-on refused from $lifecycle")
        }
        // Each boot gets a new session id, which is put into the BOOTING document and the POWER_ON
        // event.
        val session = ids.uuid4()
        var booting = JsonObject(current.toMutableMap().also {
            it["session"] = JsonPrimitive(session)
            it["lifecycle_state"] = JsonPrimitive(LifecycleState.BOOTING.wire)
            it["health"] = JsonPrimitive(Health.STARTING.wire)
        })
        // BOOTING is persisted before any stage runs, so a process that dies mid-boot leaves
        // BOOTING on disk for recoverInterruptedTransition to resolve.
        booting = appendEvent(booting, event("POWER_ON") { put("session", session) })
        write(booting)

        try {
            val stages = mutableListOf<BootStage>()
            // An exception inside a stage block becomes that stage's UNAVAILABLE result and boot
            // goes on. Only failures outside stage blocks reach the catch below, such as
            // identity(), the surveys, the probes or the final assembly.
            powerOnStage(stages, onStage, "Ambient Firmware") {
                "READY" to RUNTIME_VERSION
            }
            var id = identity()
            powerOnStage(stages, onStage, "Machine Identity") {
                "READY" to "${id.enumId} (${id.enumIdState})"
            }
            // The same empty-slots check later sets firmware.post to FAIL, even though boot still
            // completes.
            powerOnStage(stages, onStage, "POST") {
                if (registry.slots.isEmpty()) "UNAVAILABLE" to "no MSCAN providers registered"
                else "READY" to "${registry.slots.size} slots declared"
            }
            powerOnStage(stages, onStage, "Mobile Machine Services") {
                // If the test write throws, this stage reports UNAVAILABLE with the exception
                // message rather than failing the boot.
                storage.write(".writecheck", clock.nowUtcIso()) // the state area is writable
                "READY" to "state at ${storage.stateRoot}"
            }
            // powerOnStage is inline, so its block can assign this captured var. If attachAll
            // throws, the list stays empty and no slots are reported as degraded.
            var failedSlots = emptyList<String>()
            powerOnStage(stages, onStage, "MSCAN") {
                failedSlots = registry.attachAll()
                // For example, 5 slots with 1 failure give "4/5 online; degraded: <id>". Both
                // outcomes report READY; failures only add detail.
                val online = registry.slots.size - failedSlots.size
                if (failedSlots.isEmpty())
                    "READY" to "$online/${registry.slots.size} slots online"
                else "READY" to "$online/${registry.slots.size} online; degraded: ${failedSlots.joinToString(",")}"
            }
            // This survey runs outside any stage, so an exception here fails the whole boot
            // through the catch.
            val survey = registry.survey()
            // Attach only registered device providers.
            var failedDevices = emptyList<String>()
            // With no device providers this stage is UNAVAILABLE and failedDevices stays empty.
            powerOnStage(stages, onStage, "Device Providers") {
                if (devices.ids.isEmpty()) "UNAVAILABLE" to "no device providers registered on this machine"
                else {
                    failedDevices = devices.attachAll()
                    val n = devices.ids.size - failedDevices.size
                    if (failedDevices.isEmpty()) "READY" to "$n/${devices.ids.size} devices online"
                    else "READY" to "$n/${devices.ids.size} online; degraded: ${failedDevices.joinToString(",")}"
                }
            }
            val deviceSurvey = devices.survey()

            // eBUS and Ambient Network are probed concurrently. A peer that
            // reports disconnected leaves its stage UNAVAILABLE and boot
            // continues degraded.
            val probeBegan = clock.elapsedMillis()
            // coroutineScope waits for both probes. If one throws, the other is cancelled and the
            // exception reaches the catch, failing the boot.
            val (bus, net) = coroutineScope {
                val b = async(block = PowerOnActionBusProbe(this@MachineController))
                val n = async(block = PowerOnAmbientNetworkProbe(this@MachineController))
                b.await() to n.await()
            }
            // Because the probes overlap, this measures the whole concurrent span once, not the
            // sum of two probe times.
            val probeElapsed = clock.elapsedMillis() - probeBegan

            // The probe results are already in hand, so the eBUS and Ambient Network stages only
            // format them and record almost no elapsed time of their own.
            powerOnStage(stages, onStage, "eBUS") {
                if (bus.connected)  "READY" to bus.detail
                else "UNAVAILABLE" to "${bus.detail} \u2014 retrying in background"
            }
            powerOnStage(stages, onStage, "Ambient Runtime") {
                "READY" to RUNTIME_VERSION
            }
            powerOnStage(stages, onStage, "Ambient Network") {
                if (net.connected)
                    "READY" to "CONNECTED to ${net.endpoint} (${net.latencyMs}ms)"
                else "UNAVAILABLE" to net.detail
            }
            powerOnStage(stages, onStage, "Ambient OS Mobile") {
                "READY" to "shell handover"
            }

            // ONLINE — assemble the contract document.
            id = id.copy(generation = id.generation + 1)
            writeIdentity(id)
            // Keys are copied from booting first and then overwritten. The events window, holding
            // POWER_ON, carries over, and every section listed below replaces its booting version.
            val online = buildJsonObject {
                booting.forEach { (k, v) -> put(k, v) }
                id.toJson().forEach { (k, v) -> put(k, v) }
                put("session", session)
                put("lifecycle_state", LifecycleState.ONLINE.wire)
                put("health", Health.HEALTHY.wire)
                putJsonObject("firmware") {
                    put("state", LifecycleState.ONLINE.wire)
                    put("post", if (registry.slots.isEmpty()) "FAIL" else "PASS")
                    putJsonArray("boot_sequence") {
                        for (s in AMBIENT_MOBILE_BOOT_SEQUENCE) add(s) }
                    putJsonArray("stages") {
                        for (s in stages) add(buildJsonObject {
                            put("stage", s.name); put("state", s.state)
                            put("detail", s.detail); put("elapsed_ms", s.elapsedMs)
                        })
                    }
                }
                putJsonObject("runtime") {
                    put("state", LifecycleState.ONLINE.wire)
                    put("version", RUNTIME_VERSION)
                }
                putJsonObject("EISA") {
                    put("state", "UNAVAILABLE")
                    put("reason", "no EISA engine on the mobile machine; A0 is not EISA-backed here")
                }
                putJsonObject("host_capabilities") {
                    // Only slots the survey returned are copied; a missing survey key simply
                    // leaves that capability out.
                    survey["C0"]?.let { put("cpu", it) }
                    survey["M0"]?.let { put("memory", it) }
                    survey["S0"]?.let { put("storage", it) }
                    survey["A0"]?.let { put("accelerator", it) }
                    survey["N0"]?.let { put("network", it) }
                }
                // The slot set is fixed. M1, S1 and C1 are always written as absent, and the other
                // slots use the survey entry when one exists.
                putJsonObject("MSCAN") {
                    put("M0", survey["M0"] ?: absentSlot("M0", MscanClass.MEMORY))
                    put("M1", absentSlot("M1", MscanClass.MEMORY))
                    put("S0", survey["S0"] ?: absentSlot("S0", MscanClass.STORAGE))
                    put("S1", absentSlot("S1", MscanClass.STORAGE))
                    put("C0", survey["C0"] ?: absentSlot("C0", MscanClass.COMPUTE))
                    put("C1", absentSlot("C1", MscanClass.COMPUTE))
                    put("A0", survey["A0"] ?: absentSlot("A0", MscanClass.ACCELERATOR))
                    put("N0", survey["N0"] ?: absentSlot("N0", MscanClass.NETWORK))
                }
                putJsonObject("eslot") {
                    put("state", "UNAVAILABLE")
                    put("allowed_expansion_classes", JsonArray(emptyList()))
                    put("compute_routed_through_eslot", false)
                }
                putJsonObject("coupling") {
                    // Coupling is DISCOVERED only when the bus probe reports connected;
                    // refreshFederation uses the same mapping.
                    put("state", if (bus.connected) "DISCOVERED" else "UNAVAILABLE")
                    put("action_bus", federation.actionBusUrl)
                    put("detail", bus.detail)
                    bus.peer?.let { put("peer", it) }
                }
                putJsonObject("ambient_network") {
                    put("state", net.state)
                    put("endpoint", net.endpoint)
                    put("detail", net.detail)
                    net.latencyMs?.let { put("latency_ms", it) }
                    net.peer?.let { put("peer", it) }
                    put("federation", "peer")
                }
                putJsonObject("devices") {
                    // Device documents are keyed by provider id exactly as devices.survey()
                    // returned them.
                    for ((id, doc) in deviceSurvey) put(id, doc)
                }
                putJsonObject("workloads") {
                    put("active", 0); put("completed", 0); put("queue_depth", 0)
                }
                putJsonObject("telemetry") {
                    put("booted_at", clock.nowUtcIso())
                    // The degraded lists come from the MSCAN and Device Providers stages and stay
                    // empty when those stages threw.
                    putJsonArray("degraded_slots") { for (s in failedSlots) add(s) }
                    putJsonArray("degraded_devices") { for (s in failedDevices) add(s) }
                }
                putJsonObject("performance") {
                    // Total boot time: the serial stages plus the concurrent peer probe.
                    put("boot_elapsed_ms", stages.sumOf { it.elapsedMs } + probeElapsed)
                    put("peer_probe_ms", probeElapsed)
                }
            }
            // BOOT_COMPLETED records the new generation so the journal links each boot to its
            // identity generation.
            val withEvent = appendEvent(online, event("BOOT_COMPLETED") {
                put("generation", id.generation) })
            return write(withEvent)
        } catch (e: Throwable) {
            // The failure document is rebuilt from storage, which holds the BOOTING write, not
            // from the in-memory online document. The original exception is rethrown after the
            // write so the caller still sees it.
            var failed = state()
            failed = JsonObject(failed.toMutableMap().also {
                it["session"] = JsonNull
                it["lifecycle_state"] = JsonPrimitive(LifecycleState.OFFLINE.wire)
                it["health"] = JsonPrimitive(Health.FAILED.wire)
            })
            failed = appendEvent(failed, event("BOOT_FAILED") {
                put("reason", e.message ?: e::class.simpleName ?: "unknown") })
            write(failed)
            throw e
        }
    }

    /**
     * Times the block, turns any exception into UNAVAILABLE with the message or class name, then
     * adds the result to stages before reporting it through onStage. Being inline lets blocks
     * assign local vars in powerOn.
     */
    private inline fun powerOnStage(
        stages: MutableList<BootStage>,
        onStage: (BootStage) -> Unit,
        name: String,
        block: () -> Pair<String, String>,
    ) {
        val began = clock.elapsedMillis()
        val (st, detail) = try {
            block()
        } catch (e: Throwable) {
            "UNAVAILABLE" to (e.message ?: e::class.simpleName ?: "error")
        }
        val s = BootStage(name, st, detail, clock.elapsedMillis() - began)
        stages.add(s)
        onStage(s)
    }

    /**
     * Works like powerOnStage but keeps no stage list, because shutdown stores no stage history in
     * the document.
     */
    private inline fun shutdownStage(
        onStage: (BootStage) -> Unit,
        name: String,
        block: () -> Pair<String, String>,
    ) {
        val began = clock.elapsedMillis()
        val (st, detail) = try {
            block()
        } catch (e: Throwable) {
            "UNAVAILABLE" to (e.message ?: e::class.simpleName ?: "error")
        }
        onStage(BootStage(name, st, detail, clock.elapsedMillis() - began))
    }

    /**
     * Used both for the stage callbacks and, during power-on, for the firmware.stages entries.
     * elapsedMs is the clock.elapsedMillis difference around one block.
     */
    data class BootStage(val name: String, val state: String, val detail: String, val elapsedMs: Long)

    // ---- shutdown ------------------------------------------------------------

    fun shutdown(onStage: (BootStage) -> Unit = {}): JsonObject {
        // Shutdown is allowed only from ONLINE, so a second call after a successful shutdown
        // throws LifecycleError.
        val current = state()
        val lifecycle = strOrNull(current, "lifecycle_state") ?: LifecycleState.OFFLINE.wire
        if (lifecycle != LifecycleState.ONLINE.wire) {
            throw LifecycleError("Shutdown refused from $lifecycle")
        }
        // The session is kept while SHUTTING_DOWN and cleared only at the end. The request event
        // carries the session only when one is stored.
        var s = JsonObject(current.toMutableMap().also {
            it["lifecycle_state"] = JsonPrimitive(LifecycleState.SHUTTING_DOWN.wire) })
        s = appendEvent(s, event("SHUTDOWN_REQUESTED") {
            strOrNull(current, "session")?.let { v -> put("session", v) } })
        // SHUTTING_DOWN is persisted before anything is detached, so an interruption leaves a
        // state that recovery can resolve.
        write(s)
        // Stages run roughly in reverse boot order. Only the Device Providers and MSCAN blocks
        // detach anything; the others only report.
        shutdownStage(onStage, "Ambient OS Mobile") { "OFFLINE" to "shell released" }
        shutdownStage(onStage, "Ambient Network") { "OFFLINE" to "peers released" }
        shutdownStage(onStage, "Ambient Runtime") { "OFFLINE" to RUNTIME_VERSION }
        shutdownStage(onStage, "eBUS") { "OFFLINE" to "detached" }
        shutdownStage(onStage, "Device Providers") {
            // The count is read before detachAll, so the detail reports how many were detached.
            val n = devices.providers.size; devices.detachAll(); "OFFLINE" to "$n providers detached"
        }
        shutdownStage(onStage, "MSCAN") {
            val n = registry.slots.size; registry.detachAll(); "OFFLINE" to "$n slots detached"
        }
        s = JsonObject(s.toMutableMap().also {
            it["session"] = JsonNull
            it["lifecycle_state"] = JsonPrimitive(LifecycleState.OFFLINE.wire)
            it["health"] = JsonPrimitive(Health.OFFLINE.wire)
        })
        // Same section reset as recovery: only present sections get state OFFLINE, and the rest of
        // the document is kept.
        for (key in listOf("firmware", "runtime", "EISA", "eslot", "coupling", "ambient_network")) {
            obj(s, key)?.let { section ->
                s = JsonObject(s.toMutableMap().also {
                    it[key] = JsonObject(section.toMutableMap().also {
                        m -> m["state"] = JsonPrimitive(LifecycleState.OFFLINE.wire) })
                })
            }
        }
        s = appendEvent(s, event("SHUTDOWN_COMPLETED"))
        // The final document is persisted before the last three stages, so their callbacks run
        // after the state is stored. The Machine Identity stage calls identity(), which reads the
        // identity file again.
        val written = write(s)
        shutdownStage(onStage, "Mobile Machine Services") { "OFFLINE" to "state flushed" }
        shutdownStage(onStage, "Machine Identity") { "OFFLINE" to "${identity().enumId} retained" }
        shutdownStage(onStage, "Ambient Firmware") { "OFFLINE" to "halted" }
        return written
    }

    // Reboot = shutdown + power-on.
    suspend fun reboot(onStage: (BootStage) -> Unit = {}): JsonObject {
        // Shutdown runs with no stage callback, so only the power-on stages are reported. From any
        // state other than ONLINE, shutdown throws and power-on never runs.
        shutdown()
        return powerOn(onStage)
    }

    // ---- periodic federation refresh ------------------------------------------

    // Re-probe eBUS and Ambient Network on a live machine and persist the
    // result. Both probes run concurrently. Returns null unless the machine
    // is ONLINE.
    suspend fun refreshFederation(): JsonObject? {
        val current = state()
        // Anything other than a persisted ONLINE state, including a missing machine.json, yields
        // null without probing.
        if (strOrNull(current, "lifecycle_state") != LifecycleState.ONLINE.wire) return null

        // Probes run concurrently as at boot; an exception from either cancels the other and
        // propagates out of this call.
        val (bus, net) = coroutineScope {
            val b = async(block = RefreshActionBusProbe(this@MachineController))
            val n = async(block = RefreshAmbientNetworkProbe(this@MachineController))
            b.await() to n.await()
        }

        // Prior states come from the stored sections and are null when a section or its state key
        // is missing, which counts as a change below.
        val priorNet = obj(current, "ambient_network")?.let { strOrNull(it, "state") }
        val priorBus = obj(current, "coupling")?.let { strOrNull(it, "state") }
        // Only these state strings are compared with the stored ones, so a new latency, detail or
        // endpoint alone produces no write.
        val nextBus = if (bus.connected) "DISCOVERED" else "UNAVAILABLE"

        // Nothing observable changed → write nothing.
        if (priorNet == net.state && priorBus == nextBus) return current

        // Both sections are rebuilt whole, with observed_at added; every other part of the
        // document is carried over unchanged.
        var updated = JsonObject(current.toMutableMap().also {
            it["ambient_network"] = buildJsonObject {
                put("state", net.state)
                put("endpoint", net.endpoint)
                put("detail", net.detail)
                net.latencyMs?.let { v -> put("latency_ms", v) }
                net.peer?.let { v -> put("peer", v) }
                put("federation", "peer")
                put("observed_at", clock.nowUtcIso())
            }
            it["coupling"] = buildJsonObject {
                put("state", nextBus)
                put("action_bus", federation.actionBusUrl)
                put("detail", bus.detail)
                bus.peer?.let { v -> put("peer", v) }
                put("observed_at", clock.nowUtcIso())
            }
        })
        // FEDERATION_CHANGED records the new network and coupling states so the journal shows each
        // observed change.
        updated = appendEvent(updated, event("FEDERATION_CHANGED") {
            put("ambient_network", net.state)
            put("coupling", nextBus)
        })
        return write(updated)
    }
}
