package com.example.streamatgr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Stands in for Android's launcher and system on this machine, with Robolectric as the host: it
 * starts LoginActivity, starts the app's own activities when the app asks for them, prints any
 * other intent, and takes commands from standard input (see README). It does the host's part only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore().run(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    private lateinit var current: ActivityController<out Activity>
    private val activity get() = current.get()
    private val appIds = R.id::class.java.fields.map { it.name }.toSet()

    @Test fun run() {
        current = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        follow()
        val input = System.`in`.bufferedReader()
        while (true) {
            val words = (input.readLine() ?: break).trim().split(" ", limit = 3)
            if (words[0] == "quit") break
            try {
                runFor(20)
                when (words[0]) {
                    "" -> continue
                    "type" -> (find(words[1]) as EditText).setText(words.getOrElse(2) { "" })
                    "click" -> find(words[1]).performClick()
                    "wait" -> runFor((words[1].toDouble() * 1000).toLong())
                    "show" -> show()
                    "shot" -> shot(File(words[1]))
                    else -> error("unknown command ${words[0]}")
                }
                runFor(20)
                println("> done")
            } catch (e: Exception) {
                println("> error: ${e.message ?: e}")
            }
        }
        current.pause().stop().destroy()
    }

    /** Runs the main loop for [ms] of real time, the app's clock moving with it. */
    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            follow()
        } while (System.currentTimeMillis() < end)
    }

    /** Starts the activities the app asked for, as Android would; prints other intents. */
    private fun follow() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
            val component = intent.component
            if (component?.packageName != activity.packageName) {
                println("intent: action=${intent.action} type=${intent.type} data=${intent.data}")
                continue
            }
            val previous = current
            @Suppress("UNCHECKED_CAST")
            current = Robolectric.buildActivity(Class.forName(component.className) as Class<Activity>, intent).setup()
            if (previous.get().isFinishing) previous.pause().stop().destroy()
        }
    }

    private fun find(name: String): View {
        val id = activity.resources.getIdentifier(name, "id", activity.packageName)
        return activity.findViewById(id) ?: error("no view $name on ${activity.javaClass.simpleName}")
    }

    private fun show() {
        println(activity.javaClass.simpleName)
        print(activity.window.decorView)
        println("screenBrightness: ${activity.window.attributes.screenBrightness}")
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("dialog: ${shadowOf(it).title}\n${shadowOf(it).message}")
        }
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id != View.NO_ID) activity.resources.getResourceEntryName(view.id) else null
        if (name in appIds) {
            val detail = when (view) {
                is TextInputLayout -> "error=${view.error}"
                is TextView -> "text=${view.text}"
                is WebView -> "url=${shadowOf(view).lastLoadedUrl}"
                is PlayerView -> view.player!!.let {
                    "media=${it.currentMediaItem?.localConfiguration?.uri} playWhenReady=${it.playWhenReady} position=${it.currentPosition}"
                }
                is ImageView -> "image=${view.drawable != null}"
                else -> ""
            }
            println("  $name ${view.javaClass.simpleName} $detail")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }

    private fun shot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
