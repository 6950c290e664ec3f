package com.daldavex.mobile.desktop.devconsole

/** Base address of the line service. */
private object AmbientLineService {
  /**
   * Fixed base address; paths are built on top of it.
   */
  const val BASE = "https://service.example/line"
}
