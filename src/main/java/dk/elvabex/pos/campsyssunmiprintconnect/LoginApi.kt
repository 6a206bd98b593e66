/*
 * Sends the email and password as a URL-encoded form POST and maps the JSON reply into a
 * LoginResult. The endpoint is taken from the system property elvabex.login.url, with a fixed
 * fallback. Any exception becomes an unsuccessful result that carries the exception's message.
 * This includes network failures, error statuses and malformed JSON. The call blocks, so callers
 * run it off the main thread.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

class LoginApi {
    data class LoginResult(
        val success: Boolean,
        val message: String = "",
        val token: String = "",
        val customerName: String = "",
        val customerUrl: String = ""
    )

    fun login(email: String, password: String): LoginResult {
        return try {
            val connection = URL(System.getProperty("elvabex.login.url", "https://login.pos-vendor.example/api/login.php")).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true

            // Encoding keeps '&' and '=' in the values from splitting fields, so "a&b" is sent as
            // "a%26b".
            val body = "email=" + URLEncoder.encode(email, "UTF-8") +
                "&password=" + URLEncoder.encode(password, "UTF-8")

            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(body)
                writer.flush()
            }

            // For an error status, HttpURLConnection throws here instead of returning the body, so
            // the catch below handles the failure.
            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseText)
            // optBoolean gives false when "ok" is missing, and optString gives "" for any missing
            // field. A reply that reports success but has no fields therefore yields empty
            // strings.
            LoginResult(
                success = json.optBoolean("ok"),
                message = json.optString("message"),
                token = json.optString("token"),
                customerName = json.optString("customer_name"),
                customerUrl = json.optString("customer_url")
            )
        } catch (e: Exception) {
            LoginResult(false, e.message ?: "Ukendt fejl")
        }
    }
}
