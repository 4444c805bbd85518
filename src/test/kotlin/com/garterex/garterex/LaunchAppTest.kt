/*
 * Robolectric test that resolves the launcher activity from the package manager's launch intent
 * and builds it with setup(). It then checks the activity's class, its application, the sounds
 * SoundManager has queued, and its lifecycle stage.
 */
package com.garterex.garterex

import android.app.Activity
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.garterex.app.GarteRexApplication
import com.garterex.app.sound.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: does the host's part, launching the manifest's launcher activity to resumed. */
@RunWith(RobolectricTestRunner::class)
class LaunchAppTest {
    @Test
    fun launchesTheManifestLauncherUnderTheApplication() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        assertEquals(MainActivity::class.java, activity.javaClass)
        assertTrue(activity.application is GarteRexApplication)
        // The field soundMap is private, so it is read by reflection. Counting its distinct values
        // checks that nine different entries were loaded at startup.
        val queued = SoundManager::class.java.getDeclaredField("soundMap").apply { isAccessible = true }.get(SoundManager) as Map<*, *>
        assertEquals(9, queued.values.toSet().size)
        // setup() drives the activity through create, start and resume, so the lifecycle monitor
        // should report RESUMED.
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity))
        println("${activity.javaClass.name} resumed under ${activity.application.javaClass.name}")
    }
}
