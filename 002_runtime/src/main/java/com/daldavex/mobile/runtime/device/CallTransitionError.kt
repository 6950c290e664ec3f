package com.daldavex.mobile.runtime.device

/**
 * An explicit transition that is not valid from the current state.
 */
class CallTransitionError(message: String) : IllegalStateException(message)
