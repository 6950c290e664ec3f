/*
 * Draws two full-screen overlays for the shell chrome: a consent sheet for an application's
 * permission request, and a switcher listing recent applications. The sheet builds one row per
 * requested permission, using three lookups (label, explain, glyphFor) that map each
 * AmbientPermission to a display name, a one-line description and a glyph name. Neither composable
 * keeps any state. The sheet reports the user's answer only through onDecide. The switcher sends a
 * tapped app's id to onOpen and the clear action to onClear. Each draws a dimmed backdrop over its
 * parent, and the caller decides when the overlay is shown or removed.
 */
package com.daldavex.mobile.shell.chrome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.AmbientApp
import com.daldavex.mobile.runtime.AmbientPermission
import com.daldavex.mobile.runtime.PermissionRequest
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.apps.Action
import com.daldavex.mobile.shell.apps.tap

/**
 * Sheet asking the user whether an application may have the permissions it requests.
 * The answer is passed to [onDecide].
 */
@Composable
fun PermissionSheet(
    request: PermissionRequest,
    onDecide: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The backdrop fills the available space with the void colour at 72% alpha, so the screen
    // beneath stays faintly visible, and centres the card over it.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Ambient.void.copy(alpha = 0.72f)),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. The outer 22dp horizontal padding comes before clip and
        // background, so the rounded glass card is inset from the screen edges. The later 20dp
        // padding comes after the background, so it spaces the content inside the card. Moving the
        // first padding after background would paint the margin as well.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Ambient.glass)
                    .padding(20.dp),
        ) {
            AmbientGlyph("lock", 24.dp, Ambient.accent2)
            Spacer(Modifier.height(14.dp))
            BasicText(
                "${request.appName} would like access to:",
                style = Ambient.title.copy(fontSize = 18.sp),
            )
            Spacer(Modifier.height(14.dp))
            // Each entry of request.permissions becomes a row, in iteration order. An empty
            // collection leaves only the heading, the buttons and the footnote.
            for (permission in request.permissions) {
                // Top alignment keeps the glyph level with the label line when the explanation
                // wraps onto several lines.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    AmbientGlyph(glyphFor(permission), 17.dp, Ambient.text)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        BasicText(label(permission), style = Ambient.body.copy(fontSize = 15.sp))
                        BasicText(
                            explain(permission),
                            style = Ambient.label.copy(color = Ambient.textLo, fontSize = 13.sp),
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            // Both actions have weight 1f, so they split whatever width is left after the 10dp gap
            // equally.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each tap calls onDecide. The sheet does not remove itself, so the caller must
                // stop showing it after receiving the answer.
                Action("Not now", Modifier.weight(1f), tint = Ambient.textLo) { onDecide(false) }
                Action("Allow", Modifier.weight(1f), tint = Ambient.ok) { onDecide(true) }
            }
            Spacer(Modifier.height(12.dp))
            BasicText(
                "The machine holds this decision, not the application. You can change it in Settings.",
                style = Ambient.label.copy(color = Ambient.textFaint, fontSize = 12.sp),
            )
        }
    }
}

/**
 * This when has no else branch, so it compiles only while it covers every AmbientPermission value.
 * Adding a permission therefore forces a new entry here and in the two lookups below.
 */
fun label(p: AmbientPermission) =
    when (p) {
        AmbientPermission.MICROPHONE -> "Microphone"
        AmbientPermission.CAMERA -> "Camera"
        AmbientPermission.CONTACTS -> "Contacts"
        AmbientPermission.LOCATION -> "Location"
        AmbientPermission.FILES -> "Files"
        AmbientPermission.RTC -> "Ambient RTC"
        AmbientPermission.PHONE -> "Telephone"
        AmbientPermission.MESSAGES -> "Messages"
        AmbientPermission.CALENDAR -> "Calendar"
        AmbientPermission.BLUETOOTH -> "Bluetooth"
        AmbientPermission.NOTIFICATIONS -> "Notifications"
        AmbientPermission.AMBIENT_NETWORK -> "Ambient Network"
        AmbientPermission.NOVA -> "Nova"
    }

/**
 * This text is drawn under the label in a smaller, muted style. It follows the same exhaustiveness
 * rule as label.
 */
fun explain(p: AmbientPermission) =
    when (p) {
        AmbientPermission.MICROPHONE -> "Hear you, during calls and voice input"
        AmbientPermission.CAMERA -> "See through the camera and take pictures"
        AmbientPermission.CONTACTS -> "Read the people and numbers this machine holds"
        AmbientPermission.LOCATION -> "Know where this machine is"
        AmbientPermission.FILES -> "Read and write the machine's storage namespace"
        AmbientPermission.RTC -> "Open real-time connections to other Ambient identities"
        AmbientPermission.PHONE -> "Place and receive calls on the Ambient Line"
        AmbientPermission.MESSAGES -> "Send and read messages"
        AmbientPermission.CALENDAR -> "Read and change what is scheduled"
        AmbientPermission.BLUETOOTH -> "See and use connected audio devices"
        AmbientPermission.NOTIFICATIONS -> "Interrupt you"
        AmbientPermission.AMBIENT_NETWORK -> "Talk to peers and the machine's own state"
        AmbientPermission.NOVA -> "Ask Nova to act on your behalf"
    }

/**
 * These names are passed to AmbientGlyph at 17dp. RTC and AMBIENT_NETWORK share "runtime", so
 * those two rows differ only in their text.
 */
fun glyphFor(p: AmbientPermission) =
    when (p) {
        AmbientPermission.MICROPHONE -> "mic"
        AmbientPermission.CAMERA -> "camera"
        AmbientPermission.CONTACTS -> "user"
        AmbientPermission.LOCATION -> "home"
        AmbientPermission.FILES -> "folder"
        AmbientPermission.RTC, AmbientPermission.AMBIENT_NETWORK -> "runtime"
        AmbientPermission.PHONE -> "phone"
        AmbientPermission.MESSAGES -> "messages"
        AmbientPermission.CALENDAR -> "workspace"
        AmbientPermission.BLUETOOTH -> "bluetooth"
        AmbientPermission.NOTIFICATIONS -> "bell"
        AmbientPermission.NOVA -> "nova"
    }

/** Recent applications. */
@Composable
fun RecentsSwitcher(
    recents: List<AmbientApp>,
    onOpen: (String) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This backdrop is darker than the permission sheet's, at 86% alpha, because the switcher has
    // no card of its own behind its rows.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(Ambient.void.copy(alpha = 0.86f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp),
        ) {
            BasicText("RECENT", style = Ambient.caption)
            Spacer(Modifier.height(14.dp))
            // An empty list shows only a hint. The "Clear recent" action is not drawn, so onClear
            // cannot be reached when there is nothing to clear.
            if (recents.isEmpty()) {
                BasicText(
                    "Nothing open. Applications you use appear here.",
                    style = Ambient.label.copy(color = Ambient.textLo),
                )
            } else {
                // Rows keep the order of recents. Tapping a row passes app.appId to onOpen, not
                // the display name.
                for (app in recents) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 5.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Ambient.glass)
                            .then(tap { onOpen(app.appId) })
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // When app.implemented is false, the icon is drawn at 40% alpha. The row's
                        // tap handler does not check implemented, so onOpen still fires for such
                        // apps.
                        AmbientGlyph(
                            app.icon,
                            22.dp,
                            if (app.implemented) Ambient.text else Ambient.text.copy(alpha = 0.4f),
                        )
                        Spacer(Modifier.width(14.dp))
                        // Weight 1f gives the name and tagline column all the width left after the
                        // 22dp icon and the 14dp spacer.
                        Column(Modifier.weight(1f)) {
                            BasicText(app.name, style = Ambient.body.copy(fontSize = 16.sp))
                            BasicText(
                                app.tagline,
                                style = Ambient.label.copy(fontSize = 12.5.sp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The clear action spans the full width with 10dp of vertical padding, which gives
                // it a larger tap area than its text alone.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .then(tap { onClear() })
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BasicText(
                        "Clear recent",
                        style = Ambient.label.copy(color = Ambient.accent2),
                    )
                }
            }
        }
    }
}
