/*
 * Fetches a print job by id through the API service and streams the response body into a PDF file
 * in the app cache, returning that file.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.content.Context
import dk.elvabex.pos.campsyssunmiprintconnect.network.ApiClient
import java.io.File
import java.io.FileOutputStream

class PdfDownloader(private val context: Context) {

    suspend fun download(baseUrl: String, token: String, jobId: Int): File {
        val service = ApiClient.create(baseUrl, token)
        val resp = service.downloadJob(token, jobId)

        if (!resp.isSuccessful) {
            val err = resp.errorBody()?.string()
            throw RuntimeException("HTTP ${resp.code()} : $err")
        }

        val body = resp.body() ?: throw RuntimeException("download_job body er null")

        // The name depends only on jobId, so downloading the same job again overwrites the earlier
        // file.
        val outFile = File(context.cacheDir, "print_$jobId.pdf")
        body.byteStream().use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
        return outFile
    }
}
