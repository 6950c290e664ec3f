package com.daldavex.mobile.desktop.devconsole

import com.daldavex.mobile.runtime.MachineHost
import kotlinx.coroutines.CoroutineScope

/** Boots the host from the developer console. */
internal class BootHost(
  private val machineHost: MachineHost,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope is unused; this suspends until boot returns.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    machineHost.boot()
  }
}
