package com.garnoro.fingerspot.app

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL

/** Alamat server aplikasi: disimpan, dirapikan, dan dicari otomatis di jaringan lokal. */
object Server {

    private const val PREF = "absensi"
    private const val KUNCI = "server"
    const val ONLINE = "https://server-absensi.example/absensi-fingerspot/"

    /** Kunci halaman yang dibuka pertama kali. */
    private const val KUNCI_MULAI = "mulai"

    /** Folder aplikasi ini di server. */
    const val FOLDER = "absensi-fingerspot"

    fun alamat(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KUNCI, null) ?: ONLINE

    /** Kembali ke alamat online bawaan. */
    fun pakaiOnline(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KUNCI).apply()
    }

    fun simpan(ctx: Context, url: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KUNCI, rapikan(url)).apply()
    }

    /** Halaman yang diingat untuk dibuka pertama; bawaan index.php. */
    fun halamanMulai(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KUNCI_MULAI, null) ?: "index.php"

    /**
     * Ingat halaman yang dibuka: halaman saya* dan login karyawan sebagai saya.php, lainnya sebagai index.php.
     * Login lain dan halaman kosong tidak mengubah yang tersimpan.
     */
    fun ingatHalaman(ctx: Context, url: String) {
        val file = url.substringAfterLast('/').substringBefore('?').substringBefore('#')
        val dipakai = when {
            file.startsWith("saya") -> "saya.php"
            file == "login.php" && url.contains("mode=karyawan") -> "saya.php"
            // This runs after the karyawan check, so only other logins and empty file names leave
            // the stored page unchanged.
            file.isEmpty() || file == "login.php" -> return // biarkan halaman sebelumnya
            else -> "index.php"
        }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KUNCI_MULAI, dipakai).apply()
    }

    /** Tambah skema bila lupa, dan sisipkan folder aplikasi bila hanya alamat server tanpa path. */
    fun rapikan(masukan: String): String {
        var url = masukan.trim()
        if (url.isEmpty()) return url
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://$url"
        // cukup alamat server (IP) tanpa folder?
        val tanpaPath = !url.substringAfter("://").contains("/") ||
            (url.substringAfter("://").endsWith("/") && url.substringAfter("://").count { it == '/' } == 1)
        if (tanpaPath) url = url.trimEnd('/') + "/" + FOLDER + "/"
        if (!url.endsWith("/")) url += "/"
        return url
    }

    /** Apakah api_status.php di alamat ini menjawab dengan "login"? */
    suspend fun cek(url: String, batasMs: Int = 2500): Boolean = withContext(Dispatchers.IO) {
        try {
            val koneksi = (URL(rapikan(url) + "api_status.php").openConnection() as HttpURLConnection).apply {
                connectTimeout = batasMs
                readTimeout = batasMs
                // A redirect is judged by its own body, not by the page it points to.
                instanceFollowRedirects = false
            }
            // Non-2xx replies are read too, and a missing error stream counts as empty text.
            val teks = (if (koneksi.responseCode in 200..299) koneksi.inputStream else koneksi.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            koneksi.disconnect()
            teks.contains("\"login\"")
        } catch (e: Exception) {
            // Timeouts, refused connections and malformed addresses all count as no server.
            false
        }
    }

    /** Alamat IPv4 aktif perangkat ini di jaringan (bukan loopback). */
    fun ipPerangkat(ctx: Context): String? {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val prop = cm.getLinkProperties(cm.activeNetwork) ?: return null
        return prop.linkAddresses.map { it.address }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
    }

    /**
     * Pindai subnet perangkat ini (x.x.x.1 s.d .254) mencari server Absensi.
     * [kemajuan] menerima persen progres (0-100).
     */
    suspend fun cariOtomatis(ctx: Context, kemajuan: (Int) -> Unit = {}): String? {
        val ip = ipPerangkat(ctx) ?: return null
        // This drops the last octet, so only addresses sharing the first three octets are scanned.
        val awalan = ip.substringBeforeLast('.')
        val batas = Semaphore(48) // paling banyak 48 pengecekan sekaligus
        var selesai = 0
        // All 254 checks finish before this returns, and map keeps their order, so the
        // lowest-numbered matching host wins.
        return coroutineScope {
            (1..254).map { n ->
                async(Dispatchers.IO) {
                    batas.withPermit {
                        val kandidat = "http://$awalan.$n/$FOLDER/"
                        val cocok = cek(kandidat, 700)
                        // The checks run in parallel on IO threads, so the counter needs a lock,
                        // and kemajuan is called on those threads. After 127 checks it receives
                        // 127 * 100 / 254 = 50.
                        synchronized(this@Server) {
                            selesai++
                            kemajuan(selesai * 100 / 254)
                        }
                        if (cocok) kandidat else null
                    }
                }
            }.awaitAll().firstOrNull { it != null }
        }
    }
}
