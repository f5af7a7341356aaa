package com.calvinex.guangzi.start

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.calvinex.guangzi.android.activity.WelcomeActivity
import com.calvinex.guangzi.android.service.GzVpnService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * Android's part that Robolectric leaves out, done as the system would and no more: it creates
 * GzVpnService and hands its binder to bindService, delivers each started-service intent to the
 * service's onStartCommand, opens each started screen of the app and hands a finished one's result
 * to the screen that asked for it, and answers the system's VPN permission dialog as the user would
 * ([grantVpn]). Intents that no screen of the app answers (home screen, browser, installer) are kept
 * in [elsewhere]. The start and the tests run the app through it.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    private val serviceController = Robolectric.buildService(GzVpnService::class.java).create()
    val service: GzVpnService = serviceController.get()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /** A screen opened for a result: the screen that asked, and the intent it asked with. */
    private val requests = HashMap<Activity, Pair<Activity, Intent>>()
    val elsewhere = mutableListOf<Intent>()
    /** What the user answers in the system's VPN permission dialog. */
    var grantVpn = true
    private var startId = 0
    private val instrumentation =
        Shadow.extract<ShadowInstrumentation>(ShadowInstrumentation.getInstrumentation())
    private val nextStarted = ShadowInstrumentation::class.java
        .getDeclaredMethod("getNextStartedActivityForResult").apply { isAccessible = true }

    init {
        val binder = service.onBind(Intent(app, GzVpnService::class.java).setAction(GzVpnService.ACTION_BIND))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GzVpnService::class.java), binder)
        // As on a phone, unbindService does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    /** The user taps the app's icon. */
    fun launch() {
        open(Intent(app, WelcomeActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), -1, null)
        idle()
    }

    /** The screen on top. */
    fun top(): Activity? = activities.lastOrNull { !it.get().isFinishing }?.get()

    /** Runs what is due now, until Android's part has nothing left to hand on. */
    fun idle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var busy = openStarted()
            shadowOf(app).nextStartedService?.let {
                // Robolectric lists bindService's intents with the started ones.
                if (it.action != GzVpnService.ACTION_BIND) service.onStartCommand(it, 0, ++startId)
                busy = true
            }
            activities.firstOrNull { it.get().isFinishing }?.let {
                close(it)
                busy = true
            }
        } while (busy)
    }

    /**
     * Opens the screens started since the last look, in the order they were started (Robolectric
     * hands out the newest first). They were started by the screen on top.
     */
    private fun openStarted(): Boolean {
        val started = generateSequence { nextStarted.invoke(instrumentation) as ShadowActivity.IntentForResult? }.toList()
        while (shadowOf(app).nextStartedActivity != null) continue
        val requester = top()
        started.reversed().forEach { open(it.intent, it.requestCode, requester) }
        return started.isNotEmpty()
    }

    /** Lets the app run as time passes until [done] holds, at most [seconds]; whether it held. */
    fun until(seconds: Long = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun open(intent: Intent, requestCode: Int, requester: Activity?) {
        if (intent.filterEquals(Intent())) {
            // The system's VPN permission dialog, answered by the user.
            if (grantVpn) ShadowVpnService.setPrepareResult(null)
            requester?.let {
                shadowOf(it).receiveResult(intent, if (grantVpn) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            return
        }
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) {
            elsewhere.add(intent)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent)
        activities.add(controller)
        if (requestCode >= 0 && requester != null) requests[controller.get()] = requester to intent
        controller.setup()
        openStarted()
    }

    private fun close(controller: ActivityController<out Activity>) {
        activities.remove(controller)
        val activity = controller.get()
        requests.remove(activity)?.let { (requester, intent) ->
            if (activities.any { it.get() === requester }) {
                shadowOf(requester).receiveResult(intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            }
        }
        controller.pause().stop().destroy()
    }

    /**
     * Ends what the end of the app's process would end on a phone: the screens, the signed-in user's
     * heartbeat and the VPN. The JVM lives on after a run, so nothing of it may keep running.
     */
    fun close() {
        service.onStartCommand(Intent(app, GzVpnService::class.java).setAction(GzVpnService.ACTION_REMOVE_USER_INFO), 0, ++startId)
        activities.reversed().forEach { it.pause().stop().destroy() }
        activities.clear()
        serviceController.destroy()
    }

    /** What the top screen shows: each visible text with its view's id, and the latest toast. */
    fun screen(): String {
        val activity = top() ?: return "(no screen)\n"
        val out = StringBuilder("== ${activity.javaClass.simpleName} ==\n")
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView) {
                val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
                val box = if (view is CheckBox) (if (view.isChecked) "[x] " else "[ ] ") else ""
                val text = if (view.transformationMethod is PasswordTransformationMethod) "•".repeat(view.text.length) else view.text
                out.append("$id: $box$text\n")
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { out.append("toast: $it\n") }
        return out.toString()
    }
}
