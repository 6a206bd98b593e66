/*
 * Polls a print-job service and prints each job it returns. On creation it reads the token, base
 * URL and printer name from AppSettings, builds one service client and loops in the activity's
 * lifecycle scope, so polling stops when that scope is cancelled. Each pass fetches a job,
 * downloads its PDF, passes it with the copy count to PrintManager and deletes the file. It then
 * reports the job as done, or as failed with the stack trace.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dk.elvabex.pos.campsyssunmiprintconnect.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrinterActivity : AppCompatActivity() {

    private lateinit var settings: AppSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = AppSettings(this)

        startPolling()
    }

    private fun startPolling() {

        // Any missing setting makes this return without polling, and nothing retries until
        // onCreate runs again.
        val token = settings.token() ?: return
        val baseUrl = settings.baseUrl() ?: return
        val printerName = settings.printerName() ?: return

        val service = ApiClient.create(baseUrl, token)

        lifecycleScope.launch {

            while (isActive) {

                try {
                    val response = withContext(Dispatchers.IO) {
                        service.getJob(token, printerName)
                    }

                    // A failed HTTP reply waits 3 s before retrying, longer than the 1 s wait used
                    // when the queue is empty.
                    if (!response.isSuccessful) {
                        Log.e("Printer", "get_job HTTP ${response.code()}: ${response.errorBody()?.string()}")
                        delay(3000)
                        continue
                    }

                    val job = response.body()?.job
                    if (job == null) {
                        delay(1000)
                        continue
                    }

                    val printedOk = withContext(Dispatchers.IO) {
                        try {
                            val pdfFile = PdfDownloader(this@PrinterActivity)
                                .download(baseUrl, token, job.id)

                            // The finally block deletes the downloaded PDF whether printing
                            // returns or throws.
                            try {
                                PrintManager(this@PrinterActivity)
                                    .handleJob(pdfFile, job.copies)
                            } finally {
                                pdfFile.delete()
                            }

                        } catch (e: Exception) {
                            // A download or print exception is reported with its stack trace and
                            // counts as not printed, so jobDone is skipped. If this report itself
                            // throws, the outer catch logs it and waits 3 s.
                            service.jobError(token, job.id, e.stackTraceToString())
                            false
                        }
                    }

                    withContext(Dispatchers.IO) {
                        if (printedOk) {
                            service.jobDone(token, job.id)
                        }
                    }

                } catch (e: Exception) {
                    Log.e("Printer", "Printflow fejlede", e)
                    delay(3000)
                }
            }
        }
    }
}
