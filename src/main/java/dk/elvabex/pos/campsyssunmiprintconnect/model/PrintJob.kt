/*
 * One print job: id, file name, copy count and creation time.
 */
package dk.elvabex.pos.campsyssunmiprintconnect.model

data class PrintJob(
    val id: Int,
    val filename: String,
    val copies: Int,
    val created: Long
)
