package dk.elvabex.pos.campsyssunmiprintconnect

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The app's start in its host, Robolectric, as a phone would run it: App is created, the
 * manifest's launcher activity opens, each activity and service that the app asks Android to
 * start is started, and the main looper runs for app.seconds (default 5). The steps in app.steps
 * (";"-separated: "viewId=text" types into a field, "tap:viewId" taps a view) are done in turn,
 * each once its view is on the open screen. At the end the open screen is written to app.screen
 * (default target/screen.png) and the texts that it shows are printed, with the notifications.
 * Run: mvn test -Dtest=AppHost [-Dapp.steps=...] [-Dapp.seconds=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val android = shadowOf(app)
        val steps = System.getProperty("app.steps", "").split(';').filter { it.isNotBlank() }.toMutableList()
        val end = System.currentTimeMillis() + 1000 * System.getProperty("app.seconds", "5").toLong()
        val activities = mutableListOf<Activity>()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (System.currentTimeMillis() < end) {
            while (intent != null) {
                println("start activity ${intent.component?.shortClassName}")
                activities += Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
                intent = android.nextStartedActivity
            }
            android.nextStartedService?.let {
                println("start service ${it.component?.shortClassName}")
                Robolectric.buildService(Class.forName(it.component!!.className).asSubclass(Service::class.java), it).create().startCommand(0, 1)
            }
            val screen = activities.lastOrNull { !it.isFinishing }
            val view = steps.firstOrNull()?.let { screen?.findViewById<View>(app.resources.getIdentifier(it.substringAfter("tap:").substringBefore('='), "id", app.packageName)) }
            if (view != null) {
                val step = steps.removeAt(0)
                println("step $step")
                if (step.startsWith("tap:")) view.performClick() else (view as EditText).setText(step.substringAfter('='))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            intent = android.nextStartedActivity
        }
        if (steps.isNotEmpty()) println("steps not done: $steps")
        ShadowToast.shownToastCount().takeIf { it > 0 }?.let { println("toast: ${ShadowToast.getTextOfLatestToast()}") }
        for (shown in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("notification: ${shown.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${shown.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        val screen = activities.lastOrNull { !it.isFinishing } ?: return println("no screen is open")
        val decor = screen.window.decorView
        val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(picture))
        val file = File(System.getProperty("app.screen", "target/screen.png"))
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${screen.javaClass.simpleName} written to $file; it shows:")
        printTexts(decor)
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        val shown = (view as? TextView)?.run { text.takeIf { it.isNotEmpty() }?.let { transformationMethod?.getTransformation(it, this) ?: it } ?: hint?.let { "($it)" } }
        if (shown != null) println("  ${if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else view.javaClass.simpleName}: $shown")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
