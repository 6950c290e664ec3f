/*
 * Lists the network transport kinds a value can take, including NONE.
 */
package com.daldavex.mobile.runtime.device

enum class Transport { NONE, WIFI, CELLULAR, ETHERNET }
