/*
 * Shows one open app full-screen: a top bar with a back control and the app's name, and the app's
 * own screen below it. The app is looked up in AppRegistry by [appId], and the body takes one of
 * three cases: an unknown id, a registered app not marked implemented, or an implemented app sent
 * by its exact id string to its screen. Each screen gets only the dependencies it uses, so the
 * clock, the shell state and the open-app callback reach only Calendar, Settings and Nova.
 */
package com.daldavex.mobile.shell.apps

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.MachineHost
import com.daldavex.mobile.shell.Ambient
import com.daldavex.mobile.shell.AmbientGlyph
import com.daldavex.mobile.shell.ShellClock
import com.daldavex.mobile.shell.ShellState

/**
 * The open app [appId] under a bar with its name and a way back. [onOpenApp] is how one app (Nova)
 * opens another.
 */
@Composable
fun AppSurface(
    host: MachineHost,
    appId: String,
    clock: ShellClock,
    state: ShellState,
    onBack: () -> Unit,
    onOpenApp: (String) -> Unit,
) {
    // Null for an id the registry does not know. The bar then shows the raw id as its title, and
    // the body says there is no such application.
    val app = AppRegistry.byId(appId)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).then(tap(onClick = onBack)), contentAlignment = Alignment.Center) {
                AmbientGlyph("back", 20.dp, Ambient.text)
            }
            BasicText(app?.name ?: appId, style = Ambient.title.copy(fontSize = 19.sp))
        }
        // weight(1f) gives the app body all the height the bar leaves, so each app screen sizes
        // against that remainder rather than the whole screen.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // An implemented app whose id matches none of the branches below falls through to the
            // same not-built message as an unimplemented one.
            when {
                app == null -> EmptyState("about", "No such application", appId)
                // A registered app that this build lacks says so, in Nova's words.
                !app.implemented -> EmptyState(app.icon, app.name, "${app.name} is registered but not built yet — ${app.phase}.")
                else -> when (appId) {
                    "com.daldavex.phone" -> PhoneApp(host)
                    "com.daldavex.messages" -> MessagesApp(host)
                    "com.daldavex.nova" -> NovaApp(host, onOpenApp)
                    "com.daldavex.contacts" -> ContactsApp(host)
                    "com.daldavex.files" -> FilesApp(host)
                    "com.daldavex.calendar" -> CalendarApp(host, clock)
                    "com.daldavex.compute" -> ComputeApp(host)
                    "com.daldavex.devices" -> DevicesApp(host)
                    "com.daldavex.settings" -> SettingsApp(host, state)
                    else -> EmptyState(app.icon, app.name, "${app.name} is registered but not built yet — ${app.phase}.")
                }
            }
        }
    }
}
