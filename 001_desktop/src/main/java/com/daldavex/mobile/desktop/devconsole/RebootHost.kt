package com.daldavex.mobile.desktop.devconsole

import com.daldavex.mobile.runtime.MachineHost
import kotlinx.coroutines.CoroutineScope

/** Reboots the host from the developer console. */
internal class RebootHost(
  private val machineHost: MachineHost,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope is unused; this suspends until reboot returns.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    machineHost.reboot()
  }
}
