/*
 * Builds a setup screen entirely in code where the user either picks the online website or gives a
 * local PC address, then moves on to MainActivity. The online button saves its choice through
 * Server.pakaiOnline and leaves right away. A typed address is cleaned by Server.rapikan and
 * tested with Server.cek, and the Wi-Fi search runs Server.cariOtomatis while reporting progress.
 * Both local paths end in buka, which saves the address and finishes this activity. While a check
 * or search runs, sibuk locks the controls and status reports the outcome.
 */
package com.garnoro.fingerspot.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class SetupActivity : ComponentActivity() {

    /**
     * The lateinit views are all assigned in onCreate before any listener is attached, so sambung,
     * cari and sibuk can rely on them being set.
     */
    private lateinit var input: EditText
    private lateinit var status: TextView
    private lateinit var putaran: ProgressBar
    private lateinit var tombolCari: Button
    private lateinit var tombolSambung: Button

    /**
     * Converts density-independent pixels to whole pixels by truncating, e.g. dp(24) on a
     * density-2.0 screen gives 48 px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Shared rounded background with a 1 dp border; the radius is in dp and converted here, so
     * callers pass 24, 14 or 12 rather than pixels.
     */
    private fun kotak(warna: Int, garis: Int, radius: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(warna)
            cornerRadius = dp(radius).toFloat()
            setStroke(dp(1), garis)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val abu = Color.parseColor("#8B9A9F")
        val emas = Color.parseColor("#D9B36C")

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(48), dp(24), dp(24))
        }

        val kartu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(24), dp(22), dp(22))
            background = kotak(Color.parseColor("#E00D1314"), Color.parseColor("#22FFFFFF"), 24)
        }

        kartu.addView(TextView(this).apply {
            text = "Absensi Fingerspot"
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        })
        kartu.addView(TextView(this).apply {
            text = "Biasanya cukup pakai website online. Pilih PC lokal hanya bila ingin membuka sistem di PC kafe (XAMPP) lewat Wi-Fi yang sama."
            setTextColor(abu)
            textSize = 13f
            setPadding(0, dp(6), 0, dp(18))
        })

        // Opsi utama: website online
        val tombolOnline = Button(this).apply {
            text = "Pakai website online (internet)"
            setTextColor(Color.parseColor("#1A1408"))
            isAllCaps = false
            textSize = 14f
            background = kotak(Color.parseColor("#FFD21F"), Color.parseColor("#FFD21F"), 14)
            setOnClickListener {
                Server.pakaiOnline(this@SetupActivity)
                // NEW_TASK with CLEAR_TOP, followed by finish, keeps this setup screen out of the
                // back stack once MainActivity opens.
                startActivity(Intent(this@SetupActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            }
        }
        kartu.addView(tombolOnline, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)).apply {
            bottomMargin = dp(18)
        })

        // Opsi alternatif: alamat IP PC lokal
        kartu.addView(TextView(this).apply {
            text = "Atau PC lokal — alamat IP PC"
            setTextColor(abu)
            textSize = 12f
        })

        input = EditText(this).apply {
            hint = "mis. 192.168.1.12"
            // Alamat website online tidak ditampilkan sebagai alamat PC
            setText(Server.alamat(this@SetupActivity).takeUnless { it == Server.ONLINE }.orEmpty())
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#55FFFFFF"))
            textSize = 15f
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_GO
            background = kotak(Color.parseColor("#59000000"), Color.parseColor("#22FFFFFF"), 12)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            // Returns true only for the Go action, consuming it after starting sambung; any other
            // action returns false so the default handling runs.
            setOnEditorActionListener { _, aksi, _ -> if (aksi == EditorInfo.IME_ACTION_GO) { sambung(); true } else false }
        }

        status = TextView(this).apply {
            setTextColor(abu)
            textSize = 12.5f
            setPadding(0, dp(10), 0, dp(4))
        }
        // Created hidden; sambung switches it to indeterminate mode, while cari uses it as a 0–100
        // bar fed by the search callback.
        putaran = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
        }

        tombolSambung = Button(this).apply {
            text = "Hubungkan"
            setTextColor(Color.parseColor("#1A1408"))
            isAllCaps = false
            textSize = 14f
            background = kotak(emas, emas, 14)
            setOnClickListener { sambung() }
        }

        tombolCari = Button(this).apply {
            text = "Cari PC otomatis di Wi-Fi"
            setTextColor(Color.WHITE)
            isAllCaps = false
            textSize = 14f
            background = kotak(Color.parseColor("#59000000"), Color.parseColor("#33FFFFFF"), 14)
            setOnClickListener { cari() }
        }

        // Gives a full-width, wrap-content layout with only a top margin in dp; the two buttons
        // then override height to a fixed 50 dp.
        val marginAtas = { atas: Int ->
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(atas) }
        }

        kartu.addView(input, marginAtas(6))
        kartu.addView(status, marginAtas(0))
        kartu.addView(putaran, marginAtas(2))
        kartu.addView(tombolSambung, marginAtas(12).apply { height = dp(50) })
        kartu.addView(tombolCari, marginAtas(10).apply { height = dp(50) })
        kartu.addView(TextView(this).apply {
            text = "Alamat IP PC bisa dilihat di PC: buka Command Prompt → ketik ipconfig → \"IPv4 Address\" pada Wi-Fi."
            setTextColor(abu)
            textSize = 11.5f
            setPadding(0, dp(16), 0, 0)
        })

        // The card width is the screen width minus 48 dp (the root's 24 dp side padding), capped
        // at 480 dp; e.g. 1080 px at density 2.75 gives min(948, 1320) = 948 px.
        root.addView(kartu, LinearLayout.LayoutParams(
            minOf(resources.displayMetrics.widthPixels - dp(48), dp(480)),
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL })

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor("#10302C"), Color.parseColor("#0A1415"), Color.parseColor("#050808")),
            )
            addView(root)
        }
        setContentView(scroll)

        // An optional "pesan" extra in the launching intent is shown at once as an error message.
        intent.getStringExtra("pesan")?.let { tampilStatus(it, salah = true) }
    }

    /**
     * Only two colours are available here: error red when salah is true, success green otherwise;
     * neutral progress text is coloured directly by the callers instead.
     */
    private fun tampilStatus(teks: String, salah: Boolean = false) {
        status.text = teks
        status.setTextColor(if (salah) Color.parseColor("#FFB0B0") else Color.parseColor("#8FF0B8"))
    }

    /**
     * Disables both buttons and the input while work runs, so a second check or search cannot
     * start in parallel; the online button is not affected.
     */
    private fun sibuk(ya: Boolean) {
        tombolCari.isEnabled = !ya
        tombolSambung.isEnabled = !ya
        input.isEnabled = !ya
        putaran.visibility = if (ya) View.VISIBLE else View.GONE
    }

    /**
     * An input that rapikan reduces to empty stops here with an error, and no coroutine is
     * started.
     */
    private fun sambung() {
        val alamat = Server.rapikan(input.text.toString())
        if (alamat.isEmpty()) {
            tampilStatus("Isi alamat IP PC dulu.", salah = true)
            return
        }
        sibuk(true)
        putaran.isIndeterminate = true
        // Uses the neutral grey directly because tampilStatus offers only red or green.
        status.setTextColor(Color.parseColor("#8B9A9F"))
        status.text = "Menghubungi $alamat …"
        // Runs in lifecycleScope so the check is cancelled if the activity is destroyed; the
        // controls are unlocked before the result is acted on.
        lifecycleScope.launch {
            val bisa = Server.cek(alamat)
            sibuk(false)
            if (bisa) {
                buka(alamat)
            } else {
                tampilStatus("Tidak bisa terhubung ke $alamat\nPastikan PC menyala, XAMPP berjalan, HP di Wi-Fi yang sama, dan firewall PC mengizinkan akses.", salah = true)
            }
        }
    }

    /**
     * A null device IP is treated as not being on Wi-Fi, and the search is not started.
     */
    private fun cari() {
        val ip = Server.ipPerangkat(this)
        if (ip == null) {
            tampilStatus("HP belum terhubung ke Wi-Fi.", salah = true)
            return
        }
        sibuk(true)
        putaran.isIndeterminate = false
        putaran.progress = 0
        status.setTextColor(Color.parseColor("#8B9A9F"))
        status.text = "Mencari PC server di jaringan ${ip.substringBeforeLast('.')}.x …"
        lifecycleScope.launch {
            // The progress callback is wrapped in runOnUiThread so the bar is updated on the main
            // thread, whatever thread invokes it.
            val ditemukan = Server.cariOtomatis(this@SetupActivity) { p ->
                runOnUiThread { putaran.progress = p }
            }
            sibuk(false)
            if (ditemukan != null) {
                // The found address is written into the field and shown before buka saves it and
                // leaves this screen.
                input.setText(ditemukan)
                tampilStatus("Server ditemukan: $ditemukan")
                buka(ditemukan)
            } else {
                tampilStatus("Server tidak ditemukan otomatis. Ketik alamat IP PC lalu tekan Hubungkan.", salah = true)
            }
        }
    }

    /**
     * Saves the chosen address through Server.simpan before starting MainActivity, then finishes
     * with the same flags as the online path.
     */
    private fun buka(url: String) {
        Server.simpan(this, url)
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
