/*
 * Starts the app the way a launcher does and checks that the first screen shows the online site's
 * index.php.
 */
package com.garnoro.fingerspot.app

import android.app.Activity
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: start the app's launcher activity, as a device's launcher would. */
@RunWith(RobolectricTestRunner::class)
class Mulai {

    @Test
    fun mulai() {
        val app = RuntimeEnvironment.getApplication()
        // The activity class comes from the launch intent, so whichever activity is the launcher
        // gets built; with no stored server it must load the online index page.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val kelas = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val layar = Robolectric.buildActivity(kelas, intent).setup().get()
        val dibuka = shadowOf(layar.cari<WebView>()).lastLoadedUrl
        println("Dibuka: $dibuka")
        assertEquals(Server.ONLINE + "index.php", dibuka)
    }
}
