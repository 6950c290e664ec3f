/*
 * Holds the only two values of Message.direction: INBOUND and OUTBOUND.
 */
package com.daldavex.mobile.runtime.device

enum class MessageDirection { INBOUND, OUTBOUND }
