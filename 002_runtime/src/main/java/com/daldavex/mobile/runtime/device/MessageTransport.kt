package com.daldavex.mobile.runtime.device

/** Which path a message travelled. */
enum class MessageTransport { SMS, RTC, FULLLOBBY }
