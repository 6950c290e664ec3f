/*
 * Keeps an in-memory, newest-first list of notifications in a StateFlow and journals each post.
 * post builds the item with a fresh id and clock readings, prepends it, trims the list to WINDOW,
 * then appends one canonical JSON line to the notifications journal. markAllRead, dismiss and
 * clear only replace the list and write no journal entries, so the journal holds posts alone.
 * Collectors of items see each replacement list.
 */
package com.daldavex.mobile.runtime.device

import com.daldavex.mobile.runtime.CanonicalJson
import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.StateStorage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
Notification pane state. Every post writes a journal entry; the window is
bounded and ephemeral (dismissed items are gone, not tombstoned).
 */
class NotificationService(
    private val storage: StateStorage,
    private val clock: Clock,
    private val ids: IdGenerator,
) {
    private val _items = MutableStateFlow<List<AmbientNotification>>(emptyList())
    val items: StateFlow<List<AmbientNotification>> = _items.asStateFlow()

    /**
     * Counted from the current list on every read, not stored and not a flow.
     */
    val unreadCount: Int
        get() = _items.value.count { !it.read }

    /** Post a notification. Newest first; the window keeps the latest [WINDOW]. */
    fun post(
        kind: NotificationKind,
        title: String,
        body: String,
        appId: String? = null,
        urgency: NotificationUrgency = NotificationUrgency.DEFAULT,
    ): AmbientNotification {
        val item = AmbientNotification(
            id = ids.uuid4(),
            kind = kind,
            title = title,
            body = body,
            appId = appId,
            urgency = urgency,
            clock.elapsedMillis(),
            atIso = clock.nowUtcIso(),
        )
        // Prepending and then taking keeps newest first; once 64 items exist, each new post drops
        // the oldest, so the list never exceeds 64.
        _items.value = (listOf(item) + _items.value).take(WINDOW)
        storage.appendJournal(
            JOURNAL,
            CanonicalJson.line(
                buildJsonObject {
                    // The journal line leaves out body and id; app_id is written only when appId
                    // is non-null.
                    put("event", "NOTIFICATION_POSTED")
                    put("at", item.atIso)
                    put("kind", kind.name)
                    put("title", title)
                    put("urgency", urgency.name)
                    appId?.let { put("app_id", it) }
                },
            ),
        )
        return item
    }

    fun markAllRead() {
        _items.value = _items.value.map { it.copy(read = true) }
    }

    fun dismiss(id: String) {
        // An id that matches nothing leaves the same items in place.
        _items.value = _items.value.filterNot { it.id == id }
    }

    fun clear() {
        _items.value = emptyList()
    }

    companion object {
        const val JOURNAL = "notifications"
        const val WINDOW = 64
    }
}
