/*
 * Robolectric tests of PrintStorageManager, run against Robolectric's shadow ContentResolver and
 * its emulated public DCIM folder. The first test saves a small bitmap, then checks the MediaStore
 * insert, its relative path, the pattern of its display name, and that the stored bytes begin with
 * the JPEG marker. The second test seeds files with staggered modification times and sets the
 * limit through Flutter's shared preferences. It then checks which files the cleanup removes.
 */
package com.garterex.app.storage

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintStorageManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val storage = PrintStorageManager(context)
    private val printsDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CGMP-Prints")

    @Test
    fun savesAJpegThroughMediaStore() {
        val uri = storage.saveScreenshot(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), "uber", "oferta")!!

        assertTrue(uri, uri.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/"))
        val values = shadowOf(context.contentResolver).insertStatements.single().contentValues
        assertEquals("DCIM/CGMP-Prints", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("CGMP_Uber_.*_oferta\\.jpg")))
        val jpeg = context.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
        // The bytes 0xFF 0xD8 are the JPEG start-of-image marker, so reading them back shows that
        // JPEG data was written through the resolver.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
    }

    @Test
    fun keepsOnlyTheNewestPrintsUpToTheLimit() {
        printsDir.mkdirs()
        // Modification times 1,000,000 ms apart make print1 the oldest file and print4 the newest.
        val prints = (1..4).map { i ->
            File(printsDir, "print$i.jpg").apply { writeText("x"); setLastModified(1_000_000L * i) }
        }
        // The count of 4 and the final check together show that this non-jpg file is neither
        // counted nor deleted.
        File(printsDir, "notes.txt").writeText("kept")

        // Even with the explicit limit of 999999, all four prints remain, as the count below
        // shows.
        storage.cleanOldPrints(999999)
        assertEquals(4, storage.getPrintCount())

        // The limit is read from the preferences file that Flutter uses, under its
        // "flutter."-prefixed key.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putLong("flutter.max_prints_limit", 2L).apply()
        assertEquals(2, storage.getMaxPrintsLimit())
        storage.cleanOldPrints()
        // With a limit of 2, the two oldest files, print1 and print2, are deleted.
        assertEquals(listOf(false, false, true, true), prints.map { it.exists() })
        assertTrue(File(printsDir, "notes.txt").exists())
    }
}
