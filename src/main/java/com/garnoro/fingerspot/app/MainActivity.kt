/*
 * Shows the attendance site in a WebView with JavaScript on, starting at the server address plus
 * the start page Server picks. Every finished page is reported to Server.ingatHalaman, and a
 * failed load of the page itself opens SetupActivity with a message naming the address, then
 * closes this screen.
 */
package com.garnoro.fingerspot.app

import android.content.Intent
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity

/** Membuka sistem absensi di server yang dipilih (website online atau PC lokal). */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val alamat = Server.alamat(this)

        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    Server.ingatHalaman(this@MainActivity, url)
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only the page itself counts; a missing image or script does not mean the server is gone.
                    if (!request.isForMainFrame) return
                    startActivity(Intent(this@MainActivity, SetupActivity::class.java)
                        .putExtra("pesan", "Server $alamat tidak bisa dibuka. Pilih server lagi."))
                    finish()
                }
            }
        }
        setContentView(web)
        web.loadUrl(alamat + Server.halamanMulai(this))
    }
}
