package com.daldavex.mobile.desktop

import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.runtime.device.DesktopDevices
import com.daldavex.mobile.runtime.device.NotificationService
import com.daldavex.mobile.runtime.line.SignalWireLineAuthority
import com.daldavex.mobile.runtime.rtc.BrowserRtcProvider
import kotlinx.coroutines.CoroutineScope

/**
 * The runtime graph shared by the desktop windows.
 */
class DesktopMachine(
  val host: MachineHost,
  val devices: DesktopDevices,
  val notifications: NotificationService,
  val lineAuthority: SignalWireLineAuthority,
  val rtc: BrowserRtcProvider,
  val scope: CoroutineScope,
)
