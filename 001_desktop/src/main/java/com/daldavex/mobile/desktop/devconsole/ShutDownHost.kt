package com.daldavex.mobile.desktop.devconsole

import com.daldavex.mobile.runtime.MachineHost
import kotlinx.coroutines.CoroutineScope

/** Shuts the host down from the developer console. */
internal class ShutDownHost(
  private val machineHost: MachineHost,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The scope is unused; this suspends until shutdown returns.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    machineHost.shutdown()
  }
}
