/*
 * Tracks foreground state from Android callbacks. Starting an activity raises a counter and marks
 * foreground, stopping the last one or a UI-hidden trim marks background, and a resume marks
 * foreground again. Only real changes reach the subscribed listeners, on the thread that delivered
 * the callback. The same flag backs the Lifecycle object handed out for NetworkConnectionMonitor.
 * register must be called with the Application before any callbacks arrive.
 */
package app.state

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

/**
 * Follows whether the app is in the foreground by counting its started activities; the app is in
 * the background when none is started or its UI was hidden.
 */
internal class ApplicationStateHandler : Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private val listeners = CopyOnWriteArraySet<ApplicationStateListener>()
    /**
     * Number of started activities that have not yet stopped. It is reset to 0 when a stop drives
     * it to zero or below. For example, a stop for an activity started before register takes it
     * from 0 to -1, after which it is set back to 0 and the app is marked background.
     */
    private val startedActivities = AtomicInteger(0)

    @Volatile
    private var isForeground = false

    /**
     * Reports isActive from the same foreground flag, so it changes exactly when listeners are
     * told.
     */
    private val lifecycle = object : NetworkConnectionMonitor.Lifecycle {
        override val isActive: Boolean
            get() = isForeground

        override fun onRegistered() {}
    }

    fun register(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
        application.registerComponentCallbacks(this)
    }

    fun subscribe(listener: ApplicationStateListener) {
        listeners.add(listener)
    }

    fun unsubscribe(listener: ApplicationStateListener) {
        listeners.remove(listener)
    }

    fun getLifecycle(): NetworkConnectionMonitor.Lifecycle = lifecycle

    private fun setForeground(foreground: Boolean) {
        // An unchanged state is ignored, so repeated starts or resumes notify listeners only once.
        if (isForeground == foreground) return
        isForeground = foreground
        listeners.forEach { if (foreground) it.onEnterForeground() else it.onEnterBackground() }
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities.incrementAndGet()
        setForeground(true)
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities.decrementAndGet() <= 0) {
            startedActivities.set(0)
            setForeground(false)
        }
    }

    override fun onTrimMemory(level: Int) {
        // UI hidden marks background even while the counter is above zero. The next start or
        // resume brings foreground back.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) setForeground(false)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {
        setForeground(true)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onConfigurationChanged(newConfig: Configuration) {}

    @Deprecated("Deprecated in ComponentCallbacks")
    override fun onLowMemory() {}
}
