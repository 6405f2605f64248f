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
        val ctx = RuntimeEnvironment.getApplication()
        val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val layar = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        val dibuka = shadowOf(layar.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl
        println("Dibuka: $dibuka")
        assertEquals(Server.ONLINE + "index.php", dibuka)
    }
}
