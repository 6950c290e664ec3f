package com.daldavex.mobile.runtime.line

/** A call: its conference plus each leg's call sid. */
data class CarrierCall(
    val conference: String,
    val nearLeg: String?,
    val farLeg: String?,
) { val legs: List<String> get() = listOfNotNull(nearLeg, farLeg) }
