/*
 * Keeps per-app grants in a StateFlow, loads them from storage once at construction, and writes
 * the whole map back after each change. Consent runs as request, then resolve or dismiss. Request
 * publishes the app's UNSET permissions as the single pending request, and resolve applies one
 * answer to all of them. Readers such as require and isGranted consult only the in-memory map, so
 * a grant takes effect as soon as resolve or revoke assigns it.
 */
package com.daldavex.mobile.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runtime-owned permission grants.
 *
 *  - No grant without a recorded decision — revoke() and resolve() are the only
 *    mutators and every one journals an event.
 *  - require() is the gate that stands between an app and a permission-guarded call.
 *
 * State is persisted (permissions.json) so grants survive restart, and every decision is
 * appended to the permission journal.
 */
class PermissionRegistry(
    private val storage: StateStorage,
    private val clock: Clock,
) {
    private val _grants =
        MutableStateFlow<Map<String, Map<AmbientPermission, GrantState>>>(emptyMap())
    val grants: StateFlow<Map<String, Map<AmbientPermission, GrantState>>> = _grants.asStateFlow()

    private val _pending = MutableStateFlow<PermissionRequest?>(null)
    val pending: StateFlow<PermissionRequest?> = _pending.asStateFlow()

    /**
     * JSON that will not parse is ignored, leaving grants empty. An app whose value is not an
     * object is skipped. A permission or state name that matches no enum constant drops only that
     * entry instead of failing the load.
     */
    init {
        storage.read(FILE)?.let { raw ->
            runCatching { CanonicalJson.parse(raw) }.getOrNull()
                ?.let { doc ->
                    val out = mutableMapOf<String, Map<AmbientPermission, GrantState>>()
                    for ((appId, value) in doc) {
                        val perms = value as? JsonObject ?: continue
                        out[appId] =
                            perms.entries.mapNotNull { (name, state) ->
                                val p = runCatching { AmbientPermission.valueOf(name) }.getOrNull()
                                val g =
                                    runCatching {
                                        GrantState.valueOf((state as JsonPrimitive).content)
                                    }.getOrNull()
                                if (p != null && g != null) p to g else null
                            }.toMap()
                    }
                    _grants.value = out
                }
        }
    }

    /**
     * Rewrites the entire file from the current map each time, so the file holds only the latest
     * state while the journal keeps the history.
     */
    private fun persist() {
        val doc =
            buildJsonObject {
                for ((appId, perms) in _grants.value) {
                    put(
                        appId,
                        buildJsonObject {
                            for ((p, g) in perms) put(p.wire, g.name)
                        },
                    )
                }
            }
        storage.write(FILE, CanonicalJson.stringify(doc))
    }

    private fun journal(
        event: String,
        appId: String,
        permission: AmbientPermission?,
    ) {
        val line =
            buildJsonObject {
                put("event", event)
                put("at", clock.nowUtcIso())
                put("app_id", appId)
                if (permission != null) put("permission", permission.wire)
            }
        storage.appendJournal(JOURNAL, CanonicalJson.line(line))
    }

    /**
     * An app or permission with no entry reads as UNSET, which is what needsConsent and request
     * treat as unanswered.
     */
    fun state(
        appId: String,
        permission: AmbientPermission,
    ): GrantState = _grants.value[appId]?.get(permission) ?: GrantState.UNSET

    fun isGranted(
        appId: String,
        permission: AmbientPermission,
    ): Boolean = state(appId, permission) == GrantState.GRANTED

    fun forApp(appId: String): Map<AmbientPermission, GrantState> = _grants.value[appId] ?: emptyMap()

    /** True when the app declares any permission still UNSET. */
    fun needsConsent(app: AmbientApp): Boolean = app.permissions.any { state(app.appId, it) == GrantState.UNSET }

    /**
     * Replaces any earlier pending request. If nothing is unanswered, pending is cleared. Sorting
     * by enum name makes the list order independent of the app's declaration order.
     */
    fun request(app: AmbientApp) {
        val unanswered = app.permissions.filter { state(app.appId, it) == GrantState.UNSET }
        if (unanswered.isEmpty()) {
            _pending.value = null
            return
        }
        _pending.value = PermissionRequest(app.appId, app.name, unanswered.sortedBy { it.name })
    }

    fun resolve(
        appId: String,
        granted: Boolean,
    ) {
        // Only the app that is currently pending can be resolved. A call for another app, or with
        // nothing pending, changes nothing and journals nothing.
        val request = _pending.value ?: return
        if (request.appId != appId) return
        val next = _grants.value.toMutableMap()
        val perms = next[appId]?.toMutableMap() ?: mutableMapOf()
        // For a request with two permissions and granted false, both become DENIED and two
        // PERMISSION_DENIED lines are journaled, each with its own timestamp, before the single
        // persist.
        for (it in request.permissions) {
            perms[it] = if (granted) GrantState.GRANTED else GrantState.DENIED
            journal(if (granted) "PERMISSION_GRANTED" else "PERMISSION_DENIED", appId, it)
        }
        next[appId] = perms
        _grants.value = next
        _pending.value = null
        persist()
    }

    /** Dismissing without deciding records nothing — the permission stays UNSET. */
    fun dismiss() {
        _pending.value = null
    }

    fun revoke(
        appId: String,
        permission: AmbientPermission,
    ) {
        val next = _grants.value.toMutableMap()
        // An app with no grant map at all is left untouched and nothing is journaled. Otherwise
        // the permission becomes DENIED even if it was never asked for.
        val perms = next[appId]?.toMutableMap() ?: return
        perms[permission] = GrantState.DENIED
        next[appId] = perms
        _grants.value = next
        journal("PERMISSION_REVOKED", appId, permission)
        persist()
    }

    /** Throw unless the app currently holds the permission. */
    fun require(
        appId: String,
        permission: AmbientPermission,
    ) {
        // UNSET and DENIED fail alike here. Only GRANTED passes.
        if (!isGranted(appId, permission)) throw PermissionDenied(appId, permission)
    }

    companion object {
        const val FILE = "permissions.json"
        const val JOURNAL = "permission-events"
    }
}
