/*
 * Registers this device's printer with the backend. The user enters a name, and the stored token
 * and base URL are used to send it together with the device model and Android release. On success
 * the name is saved, PrinterService is started and the task is closed; on failure a long Toast
 * shows the HTTP status or the exception message.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dk.elvabex.pos.campsyssunmiprintconnect.model.RegisterPrinterRequest
import dk.elvabex.pos.campsyssunmiprintconnect.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrinterRegistrationActivity : AppCompatActivity() {

    private lateinit var printerName: EditText
    private lateinit var registerButton: Button
    /**
     * Assigned in onCreate, so reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var settings: AppSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_printer_registration)
        settings = AppSettings(this)
        printerName = findViewById(R.id.printerName)
        registerButton = findViewById(R.id.registerButton)
        registerButton.setOnClickListener {
            // Trimming means a name made only of spaces counts as empty and gets an inline error
            // instead of being sent.
            val name = printerName.text.toString().trim()
            if (name.isEmpty()) {
                printerName.error = "Indtast et navn"
                return@setOnClickListener
            }
            registerPrinter(name)
        }
    }

    private fun registerPrinter(name: String) {
        // If either the token or the base URL is missing, the method returns without any message
        // to the user.
        val token = settings.token() ?: return
        val baseUrl = settings.baseUrl() ?: return
        // The coroutine is tied to the activity lifecycle, so it is cancelled if the activity is
        // destroyed mid-request.
        lifecycleScope.launch {
            try {
                val api = ApiClient.create(baseUrl, token)
                // Only the network call runs on the IO dispatcher; the code after it resumes on
                // the main thread, where the Toast and finishAffinity run.
                val response = withContext(Dispatchers.IO) {
                    api.registerPrinter(RegisterPrinterRequest(
                        token,
                        name,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        "1.0.0"
                    ))
                }
                val body = response.body()
                // Success needs both a 2xx status and a body whose success flag is true; a null
                // body counts as failure.
                if (response.isSuccessful && body?.success == true) {
                    settings.savePrinterName(name)
                    PrinterService.start(this@PrinterRegistrationActivity)
                    // Closes this activity and any below it in the task, while the started service
                    // keeps running.
                    finishAffinity()
                } else {
                    Toast.makeText(this@PrinterRegistrationActivity, "HTTP: ${response.code()}${response.isSuccessful}\nBody: ${body?.message}", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@PrinterRegistrationActivity, e.localizedMessage ?: "", Toast.LENGTH_LONG).show()
            }
        }
    }
}
