/*
 * Lifecycle failures, raised as IllegalStateException so handlers of that type catch them.
 */
package com.daldavex.mobile.runtime

class LifecycleError(message: String) : IllegalStateException(message)
