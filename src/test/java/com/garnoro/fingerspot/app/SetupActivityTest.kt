/*
 * Robolectric tests of SetupActivity's ways to choose a server: the online website button, a typed
 * PC address checked against a local server, the automatic Wi-Fi scan, and a message passed in by
 * the caller. Success shows as the saved Server.alamat and a hand-over to MainActivity, failure as
 * status lines found by their opening text. Connecting and scanning finish later, so tungguSampai
 * pumps the looper until the screen finishes or a status appears.
 */
package com.garnoro.fingerspot.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun buka(intent: Intent = Intent(app, SetupActivity::class.java)) =
        Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()

    private fun SetupActivity.tekan(teks: String) = cari<Button> { it.text == teks }.performClick()

    /**
     * Matches by prefix, so a status line is found by its fixed opening whatever follows it.
     */
    private fun SetupActivity.status(awal: String) = cari<TextView> { it.text.startsWith(awal) }

    /** The screen handed over to MainActivity with NEW_TASK and CLEAR_TOP, and finished. */
    private fun SetupActivity.pindahKeMain() {
        val lanjut = shadowOf(this).nextStartedActivity
        assertEquals(MainActivity::class.java.name, lanjut.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, lanjut.flags)
        assertTrue(isFinishing)
    }

    @Test
    fun websiteOnlineMelupakanPC() {
        // A stored PC address is replaced by ONLINE when the online button is pressed.
        Server.simpan(app, "192.168.1.12")
        val layar = buka()
        layar.tekan("Pakai website online (internet)")
        assertEquals(Server.ONLINE, Server.alamat(app))
        layar.pindahKeMain()
    }

    @Test
    fun sambungKePC() {
        val server = serverLokal("127.0.0.1") { 200 to LOGIN }
        try {
            val layar = buka()
            assertEquals("", layar.cari<EditText>().text.toString())
            // Pressing Go on the keyboard is enough to connect; the server answers LOGIN, so the
            // typed host:port is saved in normalized form.
            layar.cari<EditText>().apply { setText("127.0.0.1:${server.address.port}") }.onEditorAction(EditorInfo.IME_ACTION_GO)
            tungguSampai { layar.isFinishing }
            assertEquals("http://127.0.0.1:${server.address.port}/absensi-fingerspot/", Server.alamat(app))
            layar.pindahKeMain()
            assertEquals(Server.alamat(app), buka().cari<EditText>().text.toString())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun sambunganGagalDanKosong() {
        val server = serverLokal("127.0.0.1") { 200 to "{\"status\":\"mati\"}" }
        try {
            val layar = buka()
            layar.tekan("Hubungkan")
            assertTrue(layar.status("Isi alamat IP PC dulu.").isShown)
            layar.cari<EditText>().setText("127.0.0.1:${server.address.port}")
            layar.tekan("Hubungkan")
            // A status body other than login counts as failure; runCatching turns cari's throw
            // into false until the message appears.
            tungguSampai { runCatching { layar.status("Tidak bisa terhubung ke") }.isSuccess }
            assertEquals(Color.parseColor("#FFB0B0"), layar.status("Tidak bisa terhubung ke").currentTextColor)
            // After the failed attempt every button and field is enabled, and the stored address
            // stays ONLINE.
            assertTrue(layar.window.decorView.semua().filter { it is Button || it is EditText }.all { it.isEnabled })
            assertEquals(Server.ONLINE, Server.alamat(app))
            assertTrue(!layar.isFinishing)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun cariPCdiWiFi() {
        // Before link properties are set, the screen reports that the phone is not on Wi-Fi.
        val tanpaJaringan = buka()
        tanpaJaringan.tekan("Cari PC otomatis di Wi-Fi")
        assertTrue(tanpaJaringan.status("HP belum terhubung ke Wi-Fi.").isShown)

        // Every address of the scanned range is made this machine's before anything is scanned.
        assertEquals(0, ProcessBuilder("ip", "route", "replace", "local", "198.18.0.0/24", "dev", "lo").inheritIO().start().waitFor())
        // Port 80 because a found PC is saved without a port; other paths get 404, so only the
        // status endpoint identifies it.
        val server = serverLokal("198.18.0.77", 80) { if (it == "/absensi-fingerspot/api_status.php") 200 to LOGIN else 404 to "" }
        try {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
                addLinkAddress(LinkAddress(InetAddress.getByName("198.18.0.5"), 24))
            })
            val layar = buka()
            layar.tekan("Cari PC otomatis di Wi-Fi")
            // Waits up to 60 s; afterwards the field and the stored address both show the found PC
            // and the progress bar is full.
            tungguSampai(60000) { layar.isFinishing }
            assertEquals("http://198.18.0.77/absensi-fingerspot/", layar.cari<EditText>().text.toString())
            assertEquals("http://198.18.0.77/absensi-fingerspot/", Server.alamat(app))
            assertEquals(100, layar.cari<ProgressBar>().progress)
            layar.pindahKeMain()
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun pesanDariPemanggil() {
        // A pesan extra, as MainActivity sends on failure, is shown in the same color as a failed
        // connection.
        val layar = buka(Intent(app, SetupActivity::class.java).putExtra("pesan", "Server mati."))
        assertEquals(Color.parseColor("#FFB0B0"), layar.status("Server mati.").currentTextColor)
    }
}
