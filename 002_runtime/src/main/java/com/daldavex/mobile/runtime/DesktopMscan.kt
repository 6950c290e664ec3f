package com.daldavex.mobile.runtime

/** Percentage of used over total, truncated to two decimals; 0.0 when total is not positive. */
internal fun pct(used: Long, total: Long): Double =
    if (total > 0) (used.toDouble() / total * 10000.0).toLong() / 100.0 else 0.0

/** Build the desktop provider roster. */
fun desktopRegistry(storageRoot: String): ProviderRegistry =
    ProviderRegistry()
        .register(DesktopMemoryProvider())
        .register(DesktopStorageProvider(storageRoot))
        .register(DesktopComputeProvider())
        .register(DesktopAcceleratorProvider())
        .register(DesktopNetworkProvider())
