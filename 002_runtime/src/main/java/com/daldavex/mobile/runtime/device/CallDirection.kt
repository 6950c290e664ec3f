package com.daldavex.mobile.runtime.device

/** Whether a call was received or placed. */
enum class CallDirection { INBOUND, OUTBOUND }
