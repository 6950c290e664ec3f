package com.daldavex.mobile.runtime

import com.daldavex.mobile.runtime.data.CalendarStore
import com.daldavex.mobile.runtime.data.ContactStore
import com.daldavex.mobile.runtime.data.FilesProvider
import com.daldavex.mobile.runtime.data.NovaService
import com.daldavex.mobile.runtime.device.BatteryProvider
import com.daldavex.mobile.runtime.device.BluetoothProvider
import com.daldavex.mobile.runtime.device.ConnectivityProvider
import com.daldavex.mobile.runtime.device.DeviceRegistry
import com.daldavex.mobile.runtime.device.MessagingProvider
import com.daldavex.mobile.runtime.device.NotificationService
import com.daldavex.mobile.runtime.device.RingSettings
import com.daldavex.mobile.runtime.device.Ringer
import com.daldavex.mobile.runtime.device.TelephonyProvider
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.line.LineAuthority
import com.daldavex.mobile.runtime.line.LineBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * The holder of one running Ambient install.
 *
 * Surfaces observe its state flows and submit actions through it; the
 * machine's background work runs in [scope].
 */
class MachineHost(
    val controller: MachineController,
    val sessions: SessionAuthority,
    val devices: DeviceRegistry,
    val notifications: NotificationService,
    val contacts: ContactStore,
    val calendar: CalendarStore,
    val files: FilesProvider?,
    val nova: NovaService,
    /** Per-session permissions ledger. */
    val permissions: PermissionRegistry,
    /** This machine's Ambient Line binding. */
    val lineBinding: LineBinding,
    /** Ringing settings for the Line. */
    val ringSettings: RingSettings,
    /** Makes the handset ring. */
    val ringer: Ringer,
    /** This machine's Line seat, if any. */
    val lineAuthority: LineAuthority?,
    /** The client that claims this machine onto its Line, if any. */
    private val lines: AmbientLineClient?,
    private val scope: CoroutineScope,
    /** Opens a link; optional. */
    val openUrl: ((String) -> Unit)? = null,
) {
    private val _machine = MutableStateFlow<JsonObject?>(controller.state())
    val machine: StateFlow<JsonObject?> = _machine.asStateFlow()

    private val _stages = MutableStateFlow<List<MachineController.BootStage>>(emptyList())

    /** Each boot stage as it completes, kept separate from [machine]. */
    val stages: StateFlow<List<MachineController.BootStage>> = _stages.asStateFlow()

    private val _shutdownStages =
        MutableStateFlow<List<MachineController.BootStage>>(emptyList())

    /** Each shutdown stage as it completes — the counterpart to [stages]. */
    val shutdownStages: StateFlow<List<MachineController.BootStage>> = _shutdownStages.asStateFlow()

    private val _session = MutableStateFlow<AmbientSession?>(sessions.current())
    val session: StateFlow<AmbientSession?> = _session.asStateFlow()

    /** Non-null when the last boot attempt failed. */
    private val _bootError = MutableStateFlow<String?>(null)
    val bootError: StateFlow<String?> = _bootError.asStateFlow()

    val lineClient: AmbientLineClient?
        get() = lines

    private var refreshJob: Job? = null

    /** Has the kernel come up in *this* process yet? */
    private var bootedInThisProcess = false

    /**
     * Each device accessor looks the device up on every read, and the result is null if the
     * registry has none under that key.
     */
    val battery: BatteryProvider?
        get() = devices.require("battery") as BatteryProvider?

    val connectivity: ConnectivityProvider?
        get() = devices.require("connectivity") as ConnectivityProvider?

    val bluetooth: BluetoothProvider?
        get() = devices.require("bluetooth") as BluetoothProvider?

    val telephony: TelephonyProvider?
        get() = devices.require("telephony") as TelephonyProvider?

    val messaging: MessagingProvider?
        get() = devices.require("messaging") as MessagingProvider?

    val lifecycle: LifecycleState get() = controller.lifecycleState()

    /**
     * Claim this machine onto its Line. Binds locally only once the line has
     * actually granted a seat, so the binding never claims more than the line
     * acknowledged. Returns null on success, else a reason to show the user.
     */
    suspend fun claimLine(number: String, code: String): String? {
        val client = lines ?: return "this machine has no line service"
        // Numbers that do not normalise are turned away here, before any call to the line service
        // is made.
        val e164 = LineBinding.normalise(number) ?: return "that is not a number"
        val enumId = controller.identity().enumId
        // The claim code is trimmed of surrounding whitespace before it is sent. The local binding
        // is only written on Ok, so a refusal leaves any earlier binding as it was.
        return when (val a = client.claim(e164, enumId, code.trim())) {
            is AmbientLineClient.Answer.Ok -> { lineBinding.set(e164); null }
            is AmbientLineClient.Answer.No -> when (a.reason) {
                "line_full" -> a.detail ?: "this line already has its machines"
                "line_unassigned" -> "no such line on this deployment"
                "unreachable" -> "cannot reach the line service"
                "bad_claim_code" -> "that claim code is not right"
                "claiming_disabled" -> "this line is not accepting machines"
                else -> listOfNotNull(a.reason, a.detail).joinToString(" — ")
            }
        }
    }

    fun releaseLine() { lineBinding.clear() }

    /** Bring the machine online. */
    suspend fun boot() {
        // Clear the last failure and the stage list first. Observers then see only this attempt's
        // error and stages.
        _bootError.value = null
        _stages.value = emptyList()

        // Settle any interrupted boot before deciding anything about the
        // current state.
        controller.recoverIfNeeded()?.let { _machine.value = it }

        // If the machine is still ONLINE, shut it down before powering on again.
        if (controller.lifecycleState() == LifecycleState.ONLINE) {
            // The refresh loop stops first, as in shutdown(), so no tick writes over the machine
            // while it is down.
            stopFederationRefresh()
            _machine.value = controller.shutdown()
        }
        try {
            // Each completed stage is appended by making a new list, which changes the flow's
            // value; adding to the old list in place would not. Observers therefore see 1, 2, 3 …
            // stages as they finish.
            _machine.value = controller.powerOn { stage -> _stages.value = _stages.value + stage }

            // Lock any active session so a fresh boot starts locked.
            sessions.current()?.let { if (it.state == SessionState.ACTIVE) sessions.lock() }
            _session.value = sessions.current()

            startFederationRefresh()
        } catch (c: CancellationException) {
            // A cancelled boot is the caller's doing, not a boot error, so it goes on up.
            throw c
        } catch (t: Throwable) {
            // The error text falls back from the exception message to its class name to a fixed
            // string, so a failed boot always leaves a non-null error.
            _bootError.value = t.message ?: t::class.simpleName ?: "boot failed"
            // Re-read the state after a failure, so [machine] shows what the controller holds now
            // and not a value left over from partway through the boot.
            _machine.value = controller.state()
        }
    }

    /**
     * Boots only once per process; later calls just re-read the machine state
     * and session, so the boot stages are not replayed.
     */
    suspend fun bootIfNeeded() {
        if (bootedInThisProcess) {
            _machine.value = controller.state()
            _session.value = sessions.current()
            return
        }
        // Set before boot() runs, so a boot that fails still counts as done for this process;
        // later calls only re-read state and do not retry the boot.
        bootedInThisProcess = true
        boot()
    }

    /** Take the machine offline. */
    suspend fun shutdown() {
        _shutdownStages.value = emptyList()
        // Stop the refresh loop before locking and shutting down, so a tick cannot write
        // federation state over the machine after it has gone offline.
        stopFederationRefresh()
        sessions.lock()
        _session.value = sessions.current()
        // Shutdown is skipped unless the machine is ONLINE. Calling it again, or calling it on a
        // stopped machine, still locks the session but leaves [machine] as it is.
        if (controller.lifecycleState() == LifecycleState.ONLINE) {
            _machine.value =
                controller.shutdown { s -> _shutdownStages.value = _shutdownStages.value + s }
        }
    }

    /** Reboot = shutdown then boot. */
    suspend fun reboot() {
        shutdown()
        boot()
    }

    // ── sessions ─────────────────────────────────────────────────────────────

    /** Enrol the owner of this machine. Returns false if the enrolment is rejected. */
    fun enrol(siloId: String, displayName: String, passcode: String): Boolean {
        return try {
            _session.value = sessions.enrol(siloId, displayName, passcode)
            true
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    fun unlock(passcode: String): Boolean {
        // A null from unlock means the passcode was not accepted, and the current session value is
        // kept.
        val s = sessions.unlock(passcode) ?: return false
        _session.value = s
        return true
    }

    fun lock() { _session.value = sessions.lock() }

    fun signOut() {
        sessions.signOut()
        // Set to null directly rather than read back from [sessions], so observers see no session
        // straight after sign-out.
        _session.value = null
    }

    // ── federation refresh ───────────────────────────────────────────────────

    /**
     * Refresh this machine's federation state on a timer. A null result leaves
     * the last-known state showing and is retried next tick.
     */
    fun startFederationRefresh(intervalMs: Long = 20_000L) {
        // Guard against a second refresh loop: a job that is still active is left as is, so
        // calling this again (for example on every boot) never doubles the polling.
        if (refreshJob?.isActive == true) return
        refreshJob = scope.launch {
            // First refresh shortly after start, then on a steady cadence.
            delay(1_500)
            while (isActive) {
                // A null refresh result leaves the last-known state in place until the next tick.
                controller.refreshFederation()?.let { _machine.value = it }
                delay(intervalMs)
            }
        }
    }

    fun stopFederationRefresh() {
        refreshJob?.cancel()
        refreshJob = null
    }

    /**
     * Re-read the machine state from the [controller], for changes the host
     * didn't make itself.
     */
    fun refreshState() { _machine.value = controller.state() }
}
