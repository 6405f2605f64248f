/*
 * Robolectric tests of MainActivity's WebViewClient: that finished pages decide where the next
 * launch starts, and that only a failure of the page itself leaves for SetupActivity. Each test
 * opens a fresh activity and calls the client's callbacks directly with hand-made requests and
 * errors rather than loading anything.
 */
package com.garnoro.fingerspot.app

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun buka() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.web() = shadowOf(cari<WebView>())

    /** A request from the WebView, for the page itself or for a part of it. */
    private fun permintaan(utama: Boolean) = object : WebResourceRequest {
        // Only isForMainFrame matters to the client; the other answers just complete the
        // interface.
        override fun getUrl(): Uri = Uri.parse(Server.ONLINE + "index.php")
        override fun isForMainFrame() = utama
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val galat = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun halamanDiingat() {
        val layar = buka()
        // A finished employee page makes the next activity open saya.php: saya_absen.php?x=1 is
        // remembered, and the second buka() loads ONLINE plus saya.php.
        layar.web().webViewClient.onPageFinished(layar.cari(), Server.ONLINE + "saya_absen.php?x=1")
        assertEquals(Server.ONLINE + "saya.php", buka().web().lastLoadedUrl)

        // rekap.php maps back to index.php and a karyawan login to saya.php, while an admin login
        // or the bare site address leaves the saya.php choice as it was.
        Server.ingatHalaman(app, Server.ONLINE + "rekap.php")
        assertEquals("index.php", Server.halamanMulai(app))
        Server.ingatHalaman(app, Server.ONLINE + "login.php?mode=karyawan")
        assertEquals("saya.php", Server.halamanMulai(app))
        Server.ingatHalaman(app, Server.ONLINE + "login.php?mode=admin")
        Server.ingatHalaman(app, Server.ONLINE)
        assertEquals("saya.php", Server.halamanMulai(app))
    }

    @Test
    fun serverTidakTerjangkau() {
        val layar = buka()
        val klien = layar.web().webViewClient
        // A failed sub-resource is ignored: nothing is started and the screen stays open.
        klien.onReceivedError(layar.cari(), permintaan(utama = false), galat)
        assertNull(shadowOf(layar).nextStartedActivity)
        assertFalse(layar.isFinishing)

        klien.onReceivedError(layar.cari(), permintaan(utama = true), galat)
        val lanjut = shadowOf(layar).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, lanjut.component!!.className)
        assertTrue(lanjut.getStringExtra("pesan")!!.contains(Server.ONLINE))
        assertTrue(layar.isFinishing)
    }
}
