/*
 * Keeps the local session and the device passcode record in two storage files, both as canonical
 * JSON. enrol writes a salted passcode record, then an ACTIVE session. lock and unlock rewrite the
 * session state, and unlock does so only after verify matches the stored hash. Every session write
 * through persist also appends a clock-stamped line to the "session-events" journal. signOut
 * overwrites the session with an empty object, which current then reads as no session.
 */
package com.daldavex.mobile.runtime

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The session authority: manages the local session and the device passcode. */
class SessionAuthority(
    private val storage: StateStorage,
    private val clock: Clock,
) {
    companion object {
        const val SESSION_FILE = "session.json"
        const val PASSCODE_FILE = "passcode.json"
        const val MIN_PASSCODE = 4
        /**
         * verify compares the stored "algorithm" field to this exact text, so changing it sends
         * existing records down the FNV-1a path.
         */
        const val PASSCODE_ALGORITHM = "pbkdf2-hmac-sha512, 210000 rounds, random salt"
    }

    /** A slow key derivation, so a copied passcode file does not give up a short passcode quickly. */
    private fun passcodeHash(salt: String, passcode: String): String =
        Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
            .generateSecret(PBEKeySpec(passcode.toCharArray(), salt.toByteArray(), 210_000, 256)).encoded)

    /**
     * Returns null for a missing file, unparsable JSON, an object without silo_id (as signOut
     * leaves it), or a document that fromJson rejects.
     */
    fun current(): AmbientSession? {
        val raw = storage.read(SESSION_FILE) ?: return null
        val doc = runCatching { CanonicalJson.parse(raw) }.getOrNull() ?: return null
        if (doc["silo_id"] == null) return null
        return runCatching { AmbientSession.fromJson(doc) }.getOrNull()
    }

    fun state(): SessionState = current()?.state ?: SessionState.SIGNED_OUT

    private fun persist(session: AmbientSession): AmbientSession {
        storage.write(SESSION_FILE, CanonicalJson.stringify(session.toJson()))
        storage.appendJournal("session-events", CanonicalJson.line(buildJsonObject {
            put("event", "SESSION_${session.state.wire}")
            put("at", clock.nowUtcIso())
            put("silo_id", session.siloId)
        }))
        return session
    }

    fun enrol(siloId: String, displayName: String, passcode: String): AmbientSession {
        require(passcode.length >= MIN_PASSCODE) { "passcode must be at least $MIN_PASSCODE characters" }
        // The salt is 16 random bytes, Base64-encoded, and passcodeHash takes that encoded text as
        // the salt.
        val salt = Base64.getEncoder().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
        storage.write(PASSCODE_FILE, CanonicalJson.stringify(buildJsonObject {
            put("salt", salt)
            put("hash", passcodeHash(salt, passcode))
            put("algorithm", PASSCODE_ALGORITHM)
        }))
        val now = clock.nowUtcIso()
        return persist(AmbientSession(siloId, displayName, SessionState.ACTIVE, now, now))
    }

    /**
     * Returns false when the file or its salt is absent, and compares the hashes by string
     * equality.
     */
    fun verify(passcode: String): Boolean {
        val s = storage.read(PASSCODE_FILE) ?: return false
        val stored = CanonicalJson.parse(s) ?: return false
        val salt = strOrNull(stored, "salt") ?: return false
        // A file written before the key derivation still holds the quick hash, and still unlocks.
        val hash = if (strOrNull(stored, "algorithm") == PASSCODE_ALGORITHM) passcodeHash(salt, passcode)
            else weakHash("$salt$passcode")
        return strOrNull(stored, "hash") == hash
    }

    /**
     * With no session this returns null, and a wrong passcode leaves the stored state unchanged.
     */
    fun unlock(passcode: String): AmbientSession? {
        val session = current() ?: return null
        if (!verify(passcode)) return null
        return persist(session.copy(state = SessionState.ACTIVE, lastUnlockAt = clock.nowUtcIso()))
    }

    fun lock(): AmbientSession? {
        val session = current() ?: return null
        return persist(session.copy(state = SessionState.LOCKED))
    }

    /** Sign out wipes the local session. */
    fun signOut() {
        // Writing {} rather than deleting makes state() report SIGNED_OUT.
        storage.write(SESSION_FILE, CanonicalJson.stringify(buildJsonObject {}))
        storage.appendJournal("session-events", CanonicalJson.line(buildJsonObject {
            put("event", "SESSION_SIGNED_OUT")
            put("at", clock.nowUtcIso())
        }))
    }
}
