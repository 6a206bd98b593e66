/*
 * Application subclass whose onCreate only calls the superclass implementation.
 */
package dk.elvabex.pos.campsyssunmiprintconnect

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
