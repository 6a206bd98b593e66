/*
 * Entry screen that routes by the stored state. With a saved login and printer it starts
 * PrinterService and closes. With a login but no printer it opens PrinterRegistrationActivity.
 * Otherwise it shows the login form. A click validates the fields and runs LoginApi.login on the
 * IO dispatcher inside lifecycleScope. Back on the main thread, it either saves the login through
 * AppSettings and moves on to printer registration, or shows the error. Views are bound only on
 * the login path.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private val loginApi = LoginApi()
    private lateinit var settings: AppSettings
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var progress: ProgressBar
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = AppSettings(this)

        // The routing happens before setContentView. The return below keeps the view lookups from
        // running after finish, so the lateinit view fields stay unset on this path.
        if (settings.isLoggedIn()) {
            if (settings.hasPrinter()) {
                PrinterService.start(this)
                finish()
            } else {
                startActivity(Intent(this, PrinterRegistrationActivity::class.java))
                finish()
            }
            return
        }

        setContentView(R.layout.activity_main)
        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        progress = findViewById(R.id.loginProgress)
        errorText = findViewById(R.id.errorText)

        loginButton.setOnClickListener {
            errorText.text = ""
            // Only the email is trimmed, and the password is used exactly as typed.
            val email = emailInput.text.toString().trim()
            val password = passwordInput.text.toString()
            if (email.isBlank() || password.isBlank()) {
                errorText.text = "Udfyld b\u00e5de e-mail og kodeord."
                return@setOnClickListener
            }
            login(email, password)
        }
    }

    private fun login(email: String, password: String) {
        progress.visibility = View.VISIBLE
        // Disabling the button stops a second, overlapping login until this one returns.
        loginButton.isEnabled = false
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                loginApi.login(email, password)
            }
            // The UI is restored before branching, so both success and failure leave the form
            // usable again.
            progress.visibility = View.GONE
            loginButton.isEnabled = true
            if (result.success) {
                try {
                    settings.saveLogin(result.token, result.customerName, result.customerUrl)
                } catch (e: IllegalArgumentException) {
                    // A customer URL without a host is refused by saveLogin, which stores nothing.
                    errorText.text = e.message
                    return@launch
                }
                // finish removes this screen, so going back from registration does not return to
                // the login form.
                startActivity(Intent(this@MainActivity, PrinterRegistrationActivity::class.java))
                finish()
            } else {
                // The message may be empty when the server sends none, which leaves the error text
                // blank.
                errorText.text = result.message
            }
        }
    }
}
