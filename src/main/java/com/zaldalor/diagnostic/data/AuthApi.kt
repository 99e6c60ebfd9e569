/*
 * Sends each sign-in request as a flat JSON object of strings and hands back the parsed reply. Any
 * status outside 200 to 299 becomes an IOException.
 */
package com.zaldalor.diagnostic.data

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Client of the sign-in service: JSON over HTTP POST. */
class AuthApi(private val baseUrl: String) {
    private val http = HttpClient.newHttpClient()

    /** Posts [fields] to [path] and returns the reply; a refusal throws with the service's message. */
    fun post(path: String, vararg fields: Pair<String, String>): JsonObject {
        // associate keeps the last value for a repeated key; ("email" to "a@b") gives
        // {"email":"a@b"}.
        val body = JsonObject(fields.associate { (key, value) -> key to JsonPrimitive(value) }).toString()
        val request = HttpRequest.newBuilder(URI(baseUrl + path))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        // send blocks the calling thread until the reply arrives, so callers run this off the UI
        // thread.
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // The reply is parsed before the status check, so a body that is not a JSON object throws
        // here on success and failure alike.
        val reply = Json.parseToJsonElement(response.body()).jsonObject
        if (response.statusCode() !in 200..299) {
            // A refusal without a message field reads as, for example, "HTTP 500".
            throw IOException(reply["message"]?.jsonPrimitive?.content ?: "HTTP ${response.statusCode()}")
        }
        return reply
    }
}
