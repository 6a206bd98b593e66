/*
 * Result of a server call: a success flag and optional message.
 */
package dk.elvabex.pos.campsyssunmiprintconnect.model

data class GenericResponse(val success: Boolean, val message: String? = null)
