package com.garterex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.util.concurrent.Executors

/** Runs OCR off the main thread, as Tasks.await requires. */
fun <T> offMainThread(block: () -> T): T =
    Executors.newSingleThreadExecutor().let { executor ->
        try { executor.submit(block).get() } finally { executor.shutdown() }
    }

/** A white screen with each line drawn in black, one below the other from [top]. */
fun drawScreen(width: Int, height: Int, lines: List<String>, top: Float = 0f, textSize: Float = 48f): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; this.textSize = textSize }
    lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, top + textSize * 1.6f * (i + 1), paint) }
    return bitmap
}
