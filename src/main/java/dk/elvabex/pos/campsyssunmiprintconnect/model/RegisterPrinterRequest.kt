/*
 * Registration body, where Gson sends the snake_case property names as JSON keys.
 */
package dk.elvabex.pos.campsyssunmiprintconnect.model

data class RegisterPrinterRequest(
    val token: String,
    val printer_name: String,
    val printer_model: String,
    val android_version: String,
    val app_version: String
)
