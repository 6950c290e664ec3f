/*
 * Defines the fixed catalogue of thirteen apps as one list built once when the object is first
 * used, and derives two views from it. The dock view keeps only the apps that have a dockOrder and
 * sorts them by it. The launcher view holds every app sorted by name. byId looks an app up by its
 * appId. Nothing here changes after initialization, so callers can keep the returned lists. The
 * catalogue marks nine apps as implemented, and FullLobby, Browser, Camera and Wallet as not
 * implemented.
 */
package com.daldavex.mobile.runtime

/**
 * The shipped app catalogue.
 *
 * Phone, Nova and Messages are the dock anchors (dock order 1, 2 and 3); the rest
 * are grid-only. `implemented` flags which apps are implemented in this build.
 */
object AppRegistry {

    /**
     * Declaration order is the order byId searches and the tie-break order for the sorted views.
     * Each appId here is unique. Apps with no dockOrder and no implemented argument fall back to
     * the data class defaults of null and false.
     */
    val apps: List<AmbientApp> = listOf(
        AmbientApp(
            appId = "com.daldavex.phone", name = "Phone", tagline = "Calls over the Ambient Line",
            icon = "phone", version = "0.1.0", dockOrder = 1, implemented = true,
            phase = "Phase 4 · real telephony Phase 7",
            permissions = setOf(
                AmbientPermission.PHONE, AmbientPermission.MICROPHONE,
                AmbientPermission.CONTACTS, AmbientPermission.RTC,
            ),
        ),
        AmbientApp(
            appId = "com.daldavex.messages", name = "Messages", tagline = "SMS, RTC and Ambient messages",
            icon = "messages", version = "0.1.0", dockOrder = 3, implemented = true,
            phase = "Phase 4",
            permissions = setOf(
                AmbientPermission.MESSAGES, AmbientPermission.CONTACTS, AmbientPermission.RTC,
            ),
        ),
        AmbientApp(
            appId = "com.daldavex.nova", name = "Nova", tagline = "The machine's intelligence",
            icon = "nova", version = "0.1.0", dockOrder = 2, implemented = true,
            phase = "Phase 4",
            permissions = setOf(
                AmbientPermission.NOVA, AmbientPermission.AMBIENT_NETWORK, AmbientPermission.FILES,
                AmbientPermission.PHONE, AmbientPermission.MESSAGES,
            ),
        ),
        AmbientApp(
            appId = "com.daldavex.fulllobby", name = "FullLobby", tagline = "Operator terminal",
            icon = "comms", version = "0.1.0",
            phase = "Phase 4",
            permissions = setOf(
                AmbientPermission.MICROPHONE, AmbientPermission.CONTACTS,
                AmbientPermission.NOTIFICATIONS, AmbientPermission.RTC,
            ),
        ),
        AmbientApp(
            appId = "com.daldavex.files", name = "Files", tagline = "The machine's S0 namespace",
            icon = "folder", version = "0.1.0", implemented = true,
            phase = "Phase 4", permissions = setOf(AmbientPermission.FILES),
        ),
        AmbientApp(
            appId = "com.daldavex.browser", name = "Browser", tagline = "The web",
            icon = "browser", version = "0.1.0",
            phase = "Phase 4", permissions = emptySet(),
        ),
        AmbientApp(
            appId = "com.daldavex.camera", name = "Camera", tagline = "Stills and video",
            icon = "camera", version = "0.1.0",
            phase = "Phase 4 · hardware Phase 8",
            permissions = setOf(AmbientPermission.CAMERA, AmbientPermission.MICROPHONE),
        ),
        AmbientApp(
            appId = "com.daldavex.calendar", name = "Calendar", tagline = "What is coming",
            icon = "workspace", version = "0.1.0", implemented = true,
            phase = "Phase 4", permissions = setOf(AmbientPermission.CALENDAR),
        ),
        AmbientApp(
            appId = "com.daldavex.contacts", name = "Contacts", tagline = "People and lines",
            icon = "user", version = "0.1.0", implemented = true,
            phase = "Phase 4", permissions = setOf(AmbientPermission.CONTACTS),
        ),
        AmbientApp(
            appId = "com.daldavex.wallet", name = "Wallet", tagline = "Credits and payouts",
            icon = "store", version = "0.1.0",
            phase = "Phase 4", permissions = emptySet(),
        ),
        AmbientApp(
            appId = "com.daldavex.compute", name = "Compute", tagline = "This machine on the Ambient Network",
            icon = "slots", version = "0.1.0", implemented = true,
            phase = "Phase 2", permissions = setOf(AmbientPermission.AMBIENT_NETWORK),
        ),
        AmbientApp(
            appId = "com.daldavex.devices", name = "Devices", tagline = "Peers, coupling and continuity",
            icon = "loop", version = "0.1.0", implemented = true,
            phase = "Phase 4 · continuity Phase 6",
            permissions = setOf(AmbientPermission.AMBIENT_NETWORK, AmbientPermission.BLUETOOTH),
        ),
        AmbientApp(
            appId = "com.daldavex.settings", name = "Settings", tagline = "The machine, and you",
            icon = "settings", version = "0.1.0", implemented = true,
            phase = "Phase 2", permissions = emptySet(),
        ),
    )

    /**
     * Object properties are initialized top to bottom, so dock and launcher must stay below apps.
     * If they were moved above it, apps would still be null when they are built. Filtering removes
     * the null orders before sorting. The list order is Phone 1, Messages 3, Nova 2, which sorts
     * to Phone, Nova, Messages. sortedBy is stable, so two apps with the same dockOrder would keep
     * their catalogue order.
     */
    val dock: List<AmbientApp> = apps.filter { it.dockOrder != null }.sortedBy { it.dockOrder }

    /** The launcher lists every app exactly once, including the dock anchors. */
    val launcher: List<AmbientApp> = apps.sortedBy { it.name }

    /**
     * Scans the list in order and returns null for an unknown id. If an id were duplicated, the
     * earliest entry would win.
     */
    fun byId(appId: String): AmbientApp? = apps.firstOrNull { it.appId == appId }
}
