/*
 * Registration reply: a success flag and an optional server message.
 */
package dk.elvabex.pos.campsyssunmiprintconnect.model

data class RegisterPrinterResponse(val success: Boolean, val message: String? = null)
