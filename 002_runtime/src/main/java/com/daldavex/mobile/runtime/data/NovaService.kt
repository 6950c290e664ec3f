package com.daldavex.mobile.runtime.data

import com.daldavex.mobile.runtime.AmbientPermission
import com.daldavex.mobile.runtime.AppRegistry
import com.daldavex.mobile.runtime.Clock
import com.daldavex.mobile.runtime.Federation
import com.daldavex.mobile.runtime.IdGenerator
import com.daldavex.mobile.runtime.NetworkProbe
import com.daldavex.mobile.runtime.PermissionRegistry
import com.daldavex.mobile.runtime.device.BatteryProvider
import com.daldavex.mobile.runtime.device.MessagingProvider
import com.daldavex.mobile.runtime.device.TelephonyProvider

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Nova — the conversational assistant, as far as this build can make honest.
 * Full Nova is network-served reasoning and needs the assistant-session handshake.
 * That handshake is not implemented, so this does not reach for it and fail: it does the
 * small, rule-based set of things the device is able to do — place a call, send a
 * message, open an application, report the machine, relay the Ambient Network's state — and it says
 * plainly, in the conversation itself, when a request is beyond it.
 */
class NovaService(
    private val contacts: ContactStore,
    private val telephony: TelephonyProvider?,
    private val messaging: MessagingProvider?,
    private val battery: BatteryProvider?,
    private val probe: NetworkProbe,
    private val federation: Federation,
    private val machineState: () -> JsonObject?,
    private val permissions: PermissionRegistry?,
    private val clock: Clock,
    private val ids: IdGenerator,
) {
    /** Nova is an application of its own, so its use of the telephone and messaging is permissioned like any other. */
    private fun denied(permission: AmbientPermission): Boolean =
        permissions != null && !permissions.isGranted(NOVA_APP, permission)

    private val _turns = MutableStateFlow<List<NovaTurn>>(emptyList())
    val turns: StateFlow<List<NovaTurn>> = _turns.asStateFlow()

    fun clear() { _turns.value = emptyList() }

    private fun say(text: String, source: NovaSource, action: NovaAction = NovaAction.None): NovaTurn {
        val turn = NovaTurn(ids.uuid4(), fromPerson = false, text = text, source = source, action = action, atIso = clock.nowUtcIso())
        // The whole list is replaced rather than mutated in place, so StateFlow collectors see a
        // new value on every turn.
        _turns.value = _turns.value + turn
        return turn
    }

    /** Ask Nova something. Always appends at least one turn — Nova never fails silently. */
    suspend fun ask(input: String): NovaTurn {
        val query = input.trim()
        if (query.isEmpty()) return say("I did not catch that.", NovaSource.MACHINE)
        // The user turn is recorded only after the empty check, so an empty query leaves just
        // Nova's reply in the history.
        _turns.value = _turns.value + NovaTurn(ids.uuid4(), fromPerson = true, text = query, source = NovaSource.MACHINE, action = NovaAction.None, atIso = clock.nowUtcIso())

        // Matching uses the lowercased copy, but message bodies are cut from query so their
        // original case is kept.
        val lower = query.lowercase()

        // Place a call -------------------------------------------------------------------
        matchAfter(lower, listOf("call ", "ring ", "dial "))?.let { target ->
            val contact = contacts.byName(target)
            // A target with any digit in it is dialled as typed, so "call 555 0100" passes through
            // unchanged; a name with no digits and no contact gives null.
            val number = contact?.number ?: if (target.any { it.isDigit() }) target else null
            // The checks run in order: permission, then hardware, then number, so a denied user is
            // never told whether the contact exists.
            if (denied(AmbientPermission.PHONE)) return say("I have not been given permission to use the telephone. You can grant it in Settings.", NovaSource.MACHINE)
            if (telephony == null) return say("This machine has no telephone.", NovaSource.MACHINE)
            if (number == null) return say("I have no number for \"$target\".", NovaSource.MACHINE)
            telephony.dial(number, contact?.name)
            return say("Calling ${contact?.name ?: number}.", NovaSource.MACHINE,
                NovaAction.PlacedCall(number = number, name = contact?.name))
        }

        // Send a message ---------------------------------------------------------------
        if (lower.startsWith("text ") || lower.startsWith("message ") || lower.startsWith("sms ")) {
            // "text <name> that I am running late" / "message <name>: running late" / "text <number> hello"
            val rest = query.substringAfter(' ').trim()
            val (recipient, body) = splitRecipientAndBody(rest)
            val contact = contacts.byName(recipient)
            val number = contact?.number ?: if (recipient.any { it.isDigit() }) recipient else null
            if (denied(AmbientPermission.MESSAGES)) return say("I have not been given permission to send messages. You can grant it in Settings.", NovaSource.MACHINE)
            if (messaging == null) return say("This machine has no messaging.", NovaSource.MACHINE)
            if (number == null) return say("I have no number for \"$recipient\".", NovaSource.MACHINE)
            if (body.isBlank()) return say("What should I say to ${contact?.name ?: recipient}?", NovaSource.MACHINE)
            messaging.send(number, body)
            return say("Sent to ${contact?.name ?: number}: “$body”", NovaSource.MACHINE,
                NovaAction.SentMessage(number = number, name = contact?.name, body = body))
        }

        // Open an application ----------------------------------------------------------
        matchAfter(lower, listOf("open ", "launch ", "start "))?.let { target ->
            val app = AppRegistry.apps.firstOrNull { it.name.lowercase() == target }
                ?: AppRegistry.apps.firstOrNull { it.name.lowercase().startsWith(target) }
            // An exact name match is preferred over a prefix match; for "start n", the first app
            // in registry order whose name starts with "n" is chosen.
            return when {
                app == null -> say("There is no application called \"$target\".", NovaSource.MACHINE)
                // An unbuilt app still carries an OpenApplication action, so the caller receives
                // the app id even though the reply says it is not built.
                !app.implemented -> say("${app.name} is registered but not built yet — ${app.phase}.", NovaSource.MACHINE,
                    NovaAction.OpenApplication(app.appId, app.name))
                else -> say("Opening ${app.name}.", NovaSource.MACHINE,
                    NovaAction.OpenApplication(app.appId, app.name))
            }
        }

        // Report the machine and its environment ---------------------------------------
        if ("battery" in lower) {
            // A null here covers both a missing provider and a null flow value, and both give the
            // same reply.
            val reading = battery?.battery?.value
            val words = when {
                reading == null -> "There is no battery provider on this machine."
                reading.percent == null -> "The battery cannot be read."
                else -> {
                    val pct = reading.percent
                    val charging = reading.charging.name.lowercase()
                    "Battery is $pct%, $charging."
                }
            }
            return say(words, NovaSource.MACHINE)
        }
        // These are plain substring checks, tried after call, message and open, so "text bob who
        // am i" is handled as a message.
        if ("what machine" in lower || "who am i" in lower || "enumid" in lower || "enum id" in lower) {
            val s = machineState()
            return say("This is ${s.field("machine_model")}, ${s.field("enum_id")} (${s.field("enum_id_state")}), generation ${s.field("generation")}, currently ${s.field("lifecycle_state")}.", NovaSource.MACHINE)
        }
        // "connected" matches anywhere, including "disconnected", and comes after the battery
        // check, so a query mentioning both gets the battery answer.
        if ("ambient network" in lower || "am i online" in lower || "connected" in lower) {
            val net = machineState()?.get("ambient_network") as? JsonObject
            val state = (net?.get("state") as? JsonPrimitive)?.content ?: "unknown"
            val detail = (net?.get("detail") as? JsonPrimitive)?.content ?: ""
            // With no detail the text ends in ". " and trim removes the trailing space, giving
            // "Ambient Network is unknown." when the state is absent.
            return say("Ambient Network is $state. $detail".trim(), NovaSource.MACHINE)
        }

        // Anything else needs network reasoning this build cannot yet hold. Say so honestly,
        // and still tell the user what it CAN do here.
        val reachable = probe.get("${federation.ambientEndpoint}/api/assistant/status", 2000).let { it.reachable && it.status == 200 }
        // Only an HTTP 200 from the status endpoint counts as reachable; a 2000 ms probe that
        // answers with any other status falls to the unavailable reply.
        return if (reachable) {
            say("Nova on the Ambient Network is reachable, but this machine cannot hold a conversation with it yet — the session handshake is Phase 7. " +
                "Ask me to call someone, send a message, open an app, or report the machine, and I can do those here.", NovaSource.AMBIENT_NETWORK)
        } else {
            say("I can only do what this machine can do while the Ambient Network is unreachable: place a call, send a message, open an application, or tell you about the machine.", NovaSource.UNAVAILABLE)
        }
    }

    /** The payload after a leading command word; null when the query does not start that way or nothing follows it. */
    private fun matchAfter(lower: String, prefixes: List<String>): String? {
        for (p in prefixes) {
            // Only one trailing "?" and then one "." are removed, so "call bob." and "call bob?"
            // both give "bob", while "call bob.?" keeps the dot.
            if (lower.startsWith(p)) return lower.removePrefix(p).trim().removeSuffix("?").removeSuffix(".").trim().ifEmpty { null }
        }
        return null
    }

    /** "<name> that I am on my way" → (<name>, "I am on my way"). Accepts " that ", " saying ", " to say ", ": " as the joiner. */
    private fun splitRecipientAndBody(rest: String): Pair<String, String> {
        // Joiners are tried in list order, not by position, so " that " wins even when ": "
        // appears earlier; at > 0 rejects a joiner at index 0, which would leave an empty
        // recipient.
        for (joiner in listOf(" that ", " saying ", " to say ", ": ")) {
            val at = rest.indexOf(joiner, ignoreCase = true)
            if (at > 0) return rest.take(at).trim() to rest.substring(at + joiner.length).trim()
        }
        // No joiner: the first word(s) that name a contact are the recipient, the remainder the body.
        val words = rest.split(" ").filter { it.isNotBlank() }
        // Longest match first, at most three words: for "text ann marie hi", "ann marie" is tried
        // before "ann", so a two-word contact is not cut short.
        for (take in minOf(3, words.size) downTo 1) {
            val candidate = words.take(take).joinToString(" ")
            if (contacts.byName(candidate) != null) {
                return candidate to words.drop(take).joinToString(" ").trim()
            }
        }
        // When no contact matches, the first word is taken as the recipient; an empty rest gives
        // ("", ""), which then fails the number check with an empty name.
        return (words.firstOrNull() ?: "") to words.drop(1).joinToString(" ").trim()
    }

    /**
     * A missing state, key or non-primitive value all read as "unknown", so the machine summary
     * always renders every field.
     */
    private fun JsonObject?.field(k: String): String = (this?.get(k) as? JsonPrimitive)?.content ?: "unknown"

    private companion object {
        const val NOVA_APP = "com.daldavex.nova"
    }
}
