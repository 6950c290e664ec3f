package com.daldavex.mobile.runtime.device

// A single tone segment: hold [hz] for [ms].
data class ToneStep(val hz: Int, val ms: Int)
