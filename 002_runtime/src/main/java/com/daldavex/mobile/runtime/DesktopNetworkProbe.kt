/*
 * Sends one GET on the IO dispatcher and turns the outcome into a ProbeResult. Any HTTP status,
 * including 4xx and 5xx, counts as reachable. An exception while parsing the URL, connecting or
 * getting the status gives an unreachable result with only an error text. Latency runs from before
 * the connection opens until after the body is read.
 */
package com.daldavex.mobile.runtime

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [NetworkProbe] for the JVM desktop runtime, on plain `HttpURLConnection`.
 * Redirects are not followed; only the first 4096 characters of the body are kept.
 */
class DesktopNetworkProbe : NetworkProbe {

    override suspend fun get(
        url: String,
        timeoutMs: Long,
    ): ProbeResult = withContext(Dispatchers.IO) {
        val start = System.nanoTime()
        var conn: HttpURLConnection? = null
        try {
            conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Both timeouts take the same value, so connecting and each read wait separately
                // and the whole probe can take longer than timeoutMs.
                connectTimeout = timeoutMs.toInt()
                readTimeout = timeoutMs.toInt()
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "AmbientMobile/1.0 (eVM Mobile)")
            }
            // Reading responseCode sends the request, so connection failures surface here and
            // reach the outer catch.
            val code = conn.responseCode
            // A failure while reading the body still counts as reachable, just without a body.
            val body = try {
                // Non-2xx bodies come from errorStream, which can be null; the safe calls then
                // leave body null.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            } catch (_: Exception) {
                null
            }
            val latency = (System.nanoTime() - start) / 1_000_000
            ProbeResult(
                reachable = true,
                status = code,
                body = body?.take(4096),
                latencyMs = latency,
                error = null,
            )
        } catch (ex: Exception) {
            ProbeResult(
                reachable = false,
                status = null,
                body = null,
                latencyMs = null,
                error = ex.message ?: ex::class.simpleName ?: "unreachable",
            )
        } finally {
            // Runs on both the success and the failure path, so the connection is released
            // whichever result is returned.
            conn?.disconnect()
        }
    }
}
