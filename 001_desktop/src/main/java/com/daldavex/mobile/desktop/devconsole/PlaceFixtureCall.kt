/*
 * A suspend action that dials a fixed sample number and caller name through the desktop telephony
 * device, without using the scope it receives.
 */
package com.daldavex.mobile.desktop.devconsole

import com.daldavex.mobile.runtime.device.DesktopDevices
import kotlinx.coroutines.CoroutineScope

/** Places the developer console's fixture call. */
internal class PlaceFixtureCall(
  private val devices: DesktopDevices,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    devices.telephony.dial("+1 (555) 555-0199", "Sam Sample")
  }
}
