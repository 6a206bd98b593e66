/*
 * Stores the login and the chosen printer in a private SharedPreferences file. saveLogin reduces
 * the customer URL to a base URL before it writes the token, customer name and base URL in one
 * edit. Each getter returns null until its key has been saved. isLoggedIn and hasPrinter treat
 * blank values the same as missing ones.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.content.Context
import android.net.Uri

class AppSettings(context: Context) {
    private val preferences = context.getSharedPreferences("elvabex_print_connect", Context.MODE_PRIVATE)

    fun saveLogin(token: String, customerName: String, loginCustomerUrl: String) {
        // This runs before the editor opens, so a URL without a host throws here and none of the
        // three values is written.
        val cleanBaseUrl = buildBaseUrl(loginCustomerUrl)
        preferences.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_CUSTOMER_NAME, customerName)
            .putString(KEY_BASE_URL, cleanBaseUrl)
            .apply()
    }

    fun savePrinterName(printerName: String) {
        preferences.edit().putString(KEY_PRINTER_NAME, printerName).apply()
    }

    fun token(): String? = preferences.getString(KEY_TOKEN, null)
    fun customerName(): String? = preferences.getString(KEY_CUSTOMER_NAME, null)
    fun baseUrl(): String? = preferences.getString(KEY_BASE_URL, null)
    fun printerName(): String? = preferences.getString(KEY_PRINTER_NAME, null)

    /**
     * Both values are needed, and a saved token with a blank base URL still counts as logged out.
     */
    fun isLoggedIn(): Boolean = !token().isNullOrBlank() && !baseUrl().isNullOrBlank()
    fun hasPrinter(): Boolean = !printerName().isNullOrBlank()

    fun clearPrinter() {
        preferences.edit().remove(KEY_PRINTER_NAME).apply()
    }

    /**
     * clear() removes every key, including the printer name, so a later login must register a
     * printer again.
     */
    fun logout() = preferences.edit().clear().apply()

    // Keeps only scheme and authority of the customer URL, defaulting to https.
    private fun buildBaseUrl(loginCustomerUrl: String): String {
        val uri = Uri.parse(loginCustomerUrl)
        val scheme = uri.scheme ?: "https"
        val host = uri.authority ?: throw IllegalArgumentException("Kundens URL er ugyldig")
        return "$scheme://$host/"
    }

    companion object {
        private const val KEY_TOKEN = "token"
        private const val KEY_CUSTOMER_NAME = "customer_name"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_PRINTER_NAME = "printer_name"
    }
}
