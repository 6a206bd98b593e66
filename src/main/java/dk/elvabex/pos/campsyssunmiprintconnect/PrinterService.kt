/*
 * Keeps a foreground service alive that repeatedly asks a server for the next print job for the
 * configured printer, downloads its PDF, prints it and reports the outcome back. onCreate sets up
 * the notification channel before calling startForeground, because the notification is posted on
 * that channel. onStartCommand starts one polling coroutine in serviceScope, and onDestroy cancels
 * it. Each loop reads login data from AppSettings, fetches a job through fetchJob, runs it in
 * processJob and sends any exception to reportFailure.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import dk.elvabex.pos.campsyssunmiprintconnect.model.PrintJob
import dk.elvabex.pos.campsyssunmiprintconnect.network.ApiClient
import dk.elvabex.pos.campsyssunmiprintconnect.network.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Holder forbindelsen til printerkøen aktiv i baggrunden. */
class PrinterService : Service() {

    /**
     * SupervisorJob stops one failed child from cancelling the scope, and IO suits the blocking
     * network and file calls.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollingJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The check `!= true` covers both a null job and a finished one, so repeated start
        // commands never launch a second poller.
        if (pollingJob?.isActive != true) {
            pollingJob = serviceScope.launch {
                pollForPrintJobs()
            }
        }

        // With START_STICKY the system may restart the service with a null intent, which is
        // harmless because the intent is not read.
        return START_STICKY
    }

    private suspend fun pollForPrintJobs() {
        // Settings are read again on every pass, so a new login or printer name takes effect
        // without restarting the service.
        val settings = AppSettings(applicationContext)

        // This becomes false once onDestroy cancels serviceScope, which ends the loop.
        while (serviceScope.isActive) {
            val token = settings.token()
            val baseUrl = settings.baseUrl()
            val printerName = settings.printerName()

            // Ingen login endnu: servicen lever videre, men venter.
            if (token.isNullOrBlank() || baseUrl.isNullOrBlank() || printerName.isNullOrBlank()) {
                Log.w(TAG, "Printerservice mangler login eller printernavn")
                delay(10_000)
                continue
            }

            val apiService = ApiClient.create(baseUrl, token)
            // fetchJob has already waited before returning null, so continuing here does not spin.
            val job = fetchJob(apiService, token, printerName) ?: continue

            try {
                try {
                    processJob(apiService, baseUrl, token, job)
                } catch (e: Exception) {
                    // If processJob throws after the PDF was downloaded, the job is still reported
                    // to the server as failed.
                    reportFailure(apiService, token, job, e)
                }
            } catch (e: Exception) {
                // Samme håndtering som når serveren ikke kan nås.
                Log.e(TAG, "Printerservice kunne ikke kontakte serveren", e)
                delay(3_000)
            }
        }
    }

    private suspend fun fetchJob(
        apiService: ApiService,
        token: String,
        printerName: String
    ): PrintJob? {
        // Back-off used in this loop: 10 s when settings are missing, 3 s after an HTTP error or
        // exception, 1 s when no job is waiting.
        return try {
            val response = apiService.getJob(token, printerName)

            if (!response.isSuccessful) {
                Log.e(TAG, "get_job HTTP ${response.code()}: ${response.errorBody()?.string()}")
                delay(3_000)
                return null
            }

            // API-kontrakten bruger job: null til "ingen nyt job".
            // En lille pause undgår et tæt retry-loop.
            response.body()?.job ?: run {
                delay(1_000)
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Printerservice kunne ikke kontakte serveren", e)
            delay(3_000)
            null
        }
    }

    private suspend fun processJob(
        apiService: ApiService,
        baseUrl: String,
        token: String,
        job: PrintJob
    ) {
        val pdfFile = PdfDownloader(applicationContext)
            .download(baseUrl, token, job.id)

        // If handleJob throws, finally still deletes the file, and the exception goes on to
        // reportFailure.
        val printed = try {
            PrintManager(applicationContext).handleJob(pdfFile, job.copies)
        } finally {
            // PDF-filen slettes, uanset om udskriften lykkedes.
            pdfFile.delete()
        }

        // A failed job_done response is only logged, so the job is not marked as failed.
        if (printed) {
            val response = apiService.jobDone(token, job.id)
            if (!response.isSuccessful) {
                Log.e(TAG, "job_done HTTP ${response.code()}: ${response.errorBody()?.string()}")
            }
        } else {
            // If this call throws, the catch in pollForPrintJobs reports the job a second time
            // through reportFailure.
            apiService.jobError(
                token,
                job.id,
                "PrintManager.handleJob() returnerede false"
            )
        }
    }

    private suspend fun reportFailure(
        apiService: ApiService,
        token: String,
        job: PrintJob,
        error: Exception
    ) {
        Log.e(TAG, "Printjob ${job.id} fejlede", error)
        try {
            apiService.jobError(
                token,
                job.id,
                error.stackTraceToString()
            )
        } catch (reportException: Exception) {
            // Swallowing this exception keeps the polling loop running when the error report
            // cannot be delivered.
            Log.e(TAG, "Kunne ikke registrere printfejlen", reportException)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling serviceScope also cancels pollingJob, because pollingJob is its child.
        pollingJob?.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Elvabex printerservice",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Holder forbindelsen til Elvabex-printerkøen aktiv"
            setShowBadge(false)
        }

        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java)

        // Android 12 and later require the mutability flag. FLAG_UPDATE_CURRENT reuses the same
        // request code 0 for the same intent.
        val openAppPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Elvabex printerservice")
            .setContentText("Klar til at modtage printjob")
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openAppPendingIntent)
            .build()
    }

    companion object {
        private const val TAG = "PrinterService"
        private const val CHANNEL_ID = "elvabex_printer_service"
        /**
         * startForeground rejects a notification ID of zero.
         */
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            val intent = Intent(context, PrinterService::class.java)
            // The service must call startForeground soon after this, and onCreate does so.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, PrinterService::class.java)
            // Stopping the service leads to onDestroy, which cancels polling.
            context.stopService(intent)
        }
    }
}
