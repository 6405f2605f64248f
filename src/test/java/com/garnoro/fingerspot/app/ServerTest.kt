/*
 * Plain JUnit checks of how Server normalizes typed addresses and how cek judges a server by its
 * status endpoint.
 */
package com.garnoro.fingerspot.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerTest {

    @Test
    fun rapikan() {
        assertEquals("", Server.rapikan(""))
        assertEquals("http://192.168.1.12/absensi-fingerspot/", Server.rapikan("192.168.1.12"))
        assertEquals("http://192.168.1.12/absensi-fingerspot/", Server.rapikan("192.168.1.12/"))
        assertEquals("http://192.168.1.12/absen/", Server.rapikan("192.168.1.12/absen"))
        assertEquals("https://contoh.example/absen/", Server.rapikan("https://contoh.example/absen/"))
    }

    @Test
    fun cek() = runBlocking {
        val server = serverLokal("127.0.0.1") {
            when (it) {
                "/absensi-fingerspot/api_status.php" -> 200 to LOGIN
                "/pindah/api_status.php" -> 302 to ""
                else -> 500 to LOGIN
            }
        }
        val port = server.address.port
        try {
            // The 302 leads to an endpoint that would answer LOGIN, yet cek is false; a 500
            // carrying the LOGIN body still counts as reachable.
            assertTrue(Server.cek("127.0.0.1:$port"))
            assertFalse(Server.cek("127.0.0.1:$port/pindah/"))
            assertTrue(Server.cek("127.0.0.1:$port/rusak/"))
        } finally {
            server.stop(0)
        }
        // After stop, the refused connection gives false.
        assertFalse(Server.cek("127.0.0.1:$port"))
    }
}
