/*
 * Runs real text recognition through OCRProcessor on bitmaps drawn with drawScreen, under
 * Robolectric's native graphics so the pixels exist. It checks region reads cleaned per label and
 * whole-bitmap reads. It also checks that nothing is read on the main thread or after release, and
 * reads pickup and trip figures from coloured InDrive map balloons. Each read is wrapped in
 * offMainThread, because a synchronous call made on the main thread returns an empty string.
 */
package com.garterex.app.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.garterex.app.drawScreen
import com.garterex.app.offMainThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OCRProcessorTest {
    private val ocr = OCRProcessor()

    @Test
    fun readsARegionAndCleansItPerLabel() {
        val screen = drawScreen(1080, 600, listOf("UberX", "R$ 23,50", "Rua Augusta, 100"), textSize = 56f)
        // The rectangle spans y 110 to 200. With 56-pixel text each line sits 89.6 pixels below
        // the last, so the second line's baseline is at 179.2 and only the price falls inside.
        val value = offMainThread { ocr.processRegionSync(screen, RectF(0f, 110f, 600f, 200f), "valor") }
        // "valor" keeps only R, $, digits and separators; Tesseract reads the "$" as an "S", dropped here.
        assertTrue(value, value.matches(Regex("R\\$?23,50")))
        val full = offMainThread { ocr.processFullBitmapSync(screen) }
        assertTrue(full, full.contains("UberX") && full.contains("Augusta"))
    }

    @Test
    fun readsNothingOnTheMainThreadOrAfterRelease() {
        val screen = drawScreen(600, 200, listOf("R$ 10,00"))
        // Called on the test's own thread, which is the main thread under Robolectric, the read
        // gives an empty string.
        assertEquals("", ocr.processFullBitmapSync(screen))
        ocr.release()
        // After release, even an off-main read of a valid region returns empty.
        assertEquals("", offMainThread { ocr.processRegionSync(screen, RectF(0f, 0f, 600f, 200f), "valor") })
    }

    @Test
    fun readsPickupAndTripFromTheInDriveBalloons() {
        // A 1080 by 2400 grey map. The assertions expect the blue, upper balloon to give the
        // pickup figures and the green, lower one the trip figures.
        val map = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(map)
        canvas.drawColor(Color.rgb(235, 235, 230))
        balloon(canvas, 300f, 600f, Color.rgb(30, 120, 230), "5 min 1,2 km")
        balloon(canvas, 700f, 1400f, Color.rgb(30, 170, 70), "18 min 7,4 km")

        val result = offMainThread { ocr.extractInDriveBalloonsSync(map) }
        assertEquals(5, result.pickupTimeMin)
        assertEquals(1.2, result.pickupDistanceKm, 0.001)
        assertEquals(18, result.tripTimeMin)
        assertEquals(7.4, result.tripDistanceKm, 0.001)

        val empty = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // A blank white screen yields InDriveBalloonsData with its default values, so missing
        // balloons give defaults rather than an error.
        assertEquals(OCRProcessor.InDriveBalloonsData(), offMainThread { ocr.extractInDriveBalloonsSync(empty) })
    }

    /** A coloured pill with white text, its centre at (x, y). */
    private fun balloon(canvas: Canvas, x: Float, y: Float, color: Int, text: String) {
        val fill = Paint().apply { this.color = color }
        canvas.drawRoundRect(RectF(x - 100f, y - 30f, x + 100f, y + 30f), 30f, 30f, fill)
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.WHITE; textSize = 28f; textAlign = Paint.Align.CENTER }
        canvas.drawText(text, x, y + 10f, ink)
    }
}
