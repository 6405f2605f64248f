/*
 * Shared test helpers: walking and searching an activity's views, pumping the Robolectric main
 * looper until a condition holds, and a small HTTP server on this machine that answers by path.
 * LOGIN is the status body the tests treat as a reachable server.
 */
package com.garnoro.fingerspot.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** Every view of the screen, the root first. */
fun View.semua(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).semua() } } ?: emptyList())

/**
 * Searches depth-first from the window's decor view and returns the first view of type T passing
 * syarat; first throws when none matches, which tests use to tell that a view is not there yet.
 */
inline fun <reified T : View> Activity.cari(syarat: (T) -> Boolean = { true }): T =
    window.decorView.semua().filterIsInstance<T>().first(syarat)

/** Idles the main looper until [syarat] holds; fails after [batasMs]. */
fun tungguSampai(batasMs: Long = 20000, syarat: () -> Boolean) {
    val akhir = System.currentTimeMillis() + batasMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (syarat()) return
        if (System.currentTimeMillis() > akhir) fail("time-out")
        Thread.sleep(10)
    }
}

/** A server on this machine; [jawab] gives (status, body) for a path. A 302 points at the app's folder. */
fun serverLokal(host: String, port: Int = 0, jawab: (String) -> Pair<Int, String>): HttpServer =
    HttpServer.create(InetSocketAddress(host, port), 0).apply {
        createContext("/") { ex ->
            val (kode, isi) = jawab(ex.requestURI.path)
            if (kode == 302) ex.responseHeaders.add("Location", "/absensi-fingerspot/api_status.php")
            val b = isi.toByteArray()
            // A length of -1 tells the server there is no body, as with the empty 302.
            ex.sendResponseHeaders(kode, if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }

const val LOGIN = "{\"status\":\"login\"}"
