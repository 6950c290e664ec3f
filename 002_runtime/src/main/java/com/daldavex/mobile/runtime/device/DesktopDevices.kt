package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.line.AmbientLineClient
import com.daldavex.mobile.runtime.rtc.RtcProvider
import kotlinx.coroutines.CoroutineScope

/**
 * The desktop build's device layer, assembled in one place. Pure JVM throughout — no Android or
 * Compose imports — so every host that builds it gets the same runtime.
 *
 * Battery, connectivity, Bluetooth, sensors, haptics, audio, the ringer, telephony and messaging are
 * registered in [registry].
 *
 * Also owns the **call-alert policy**: a [CallRinger] over the switching telephony, the ringer, the
 * ring settings and the haptics, started as soon as it is built.
 *
 * Also the single home for the **telephony → notification** wiring: an incoming message posts a
 * `MESSAGE` notification, a missed call posts a `MISSED_CALL` one, and a failed call posts a `SYSTEM` one.
 *
 * Plus the **ring-tone settings**, handed to the call ringer.
 */
class DesktopDevices(
    clock: Clock,
    ids: IdGenerator,
    scope: CoroutineScope,
    notifications: NotificationService,
    rtc: RtcProvider,
    lines: AmbientLineClient,
    enumId: () -> String,
    provisionedLine: () -> String?,
    val ringSettings: RingSettings,
) {
    /**
     * Every simulated instance is created before the telephony and messaging wiring below, since
     * those take the audio and haptics instances as constructor arguments.
     */
    val battery = SimulatedBatteryProvider()
    val connectivity = SimulatedConnectivityProvider()
    val bluetooth = SimulatedBluetoothProvider()
    val sensors = SimulatedSensorProvider()
    val haptics = SimulatedHapticProvider()
    /**
     * The audio instance reads Bluetooth state, so a headset change must be followed by
     * refreshRoutes, as the headset helpers do.
     */
    val audio = SimulatedAudioProvider(bluetooth = bluetooth)
    val ringer = JvmRinger()
    val messaging = SimulatedMessagingProvider(
        clock = clock,
        ids = ids,
        // An inbound message posts a shade notification titled with the sender.
        onInbound = { message ->
            notifications.post(
                NotificationKind.MESSAGE,
                title = message.peerName ?: message.peer,
                body = message.body,
                appId = "com.daldavex.messages",
            )
        },
    )

    /** Posts a shade notification for a call that ended missed or failed; other endings post nothing. */
    private val onCallEnded: (Call) -> Unit = { call ->
        when (call.disposition) {
            // Only MISSED and FAILED post a notification; every other disposition falls through to
            // Unit and posts nothing.
            CallDisposition.MISSED -> notifications.post(
                NotificationKind.MISSED_CALL,
                title = "Missed call",
                body = call.displayName ?: call.number,
                appId = "com.daldavex.phone",
            )
            // A failed call reports its detail when there is one.
            CallDisposition.FAILED -> notifications.post(
                NotificationKind.SYSTEM,
                title = "Call failed",
                body = call.detail ?: call.displayName ?: call.number,
                appId = "com.daldavex.phone",
            )
            else -> Unit
        }
    }

    /**
     * Both telephony providers share the same onCallEnded, so a missed or failed call notifies the
     * same way whichever carrier handled it.
     */
    val simulatedTelephony = SimulatedTelephonyProvider(
        clock = clock, ids = ids, scope = scope,
        audio = audio,
        haptics = haptics,
        onCallEnded = onCallEnded,
    )

    /**
     * The real mesh: calling another enrolled instrument. Built always, not only when a line is
     * provisioned; the switcher below consults [provisionedLine] to decide whether the mesh is the one
     * that answers.
     */
    val lineTelephony = RoomTelephonyProvider(
        rtc = rtc,
        lines = lines,
        clock = clock,
        ids = ids,
        scope = scope,
        enrollmentId = enumId,
        provisionedLineId = provisionedLine,
        onCallEnded = onCallEnded,
    )

    /**
     * The carrier the phone verbs drive: the real mesh once this instrument holds a provisioned line, the
     * simulated subscriber before that.
     *
     * Chosen **once, at wiring time**.
     */
    val telephony = SwitchingTelephonyProvider(
        simulated = simulatedTelephony,
        ambientLine = lineTelephony,
        scope = scope,
        initialMode = if (provisionedLine().isNullOrBlank()) TelephonyMode.SIMULATED else TelephonyMode.CARRIER,
    )

    /** The call-alerting policy — built and started here. */
    val callRinger = CallRinger(telephony = telephony, ringer = ringer, settings = ringSettings, haptics = haptics, scope = scope)
        .also { it.start() }

    /** Every device instance, in registration order. */
    val registry: DeviceRegistry = DeviceRegistry()
        .register(battery)
        .register(connectivity)
        .register(bluetooth)
        .register(sensors)
        .register(haptics)
        .register(audio)
        .register(ringer)
        .register(telephony)
        .register(messaging)

    /** Connect a simulated headset and refresh the audio routes. */
    fun connectHeadset(name: String = "Ambient Buds") {
        // The route refresh must follow the Bluetooth change, or the audio instance keeps the
        // route list it had before the headset connected.
        bluetooth.connectHeadset(name)
        audio.refreshRoutes()
    }

    /** Disconnect all Bluetooth devices and refresh the audio routes. */
    fun disconnectHeadset() {
        // Disconnects every Bluetooth device, not only the headset named in connectHeadset.
        bluetooth.disconnectAll()
        audio.refreshRoutes()
    }
}
