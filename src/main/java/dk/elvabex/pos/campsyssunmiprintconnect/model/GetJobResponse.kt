/*
 * Reply to a job poll, where job is null when none is sent.
 */
package dk.elvabex.pos.campsyssunmiprintconnect.model

data class GetJobResponse(
    val success: Boolean,
    val job: PrintJob? = null,
    val message: String? = null
)
