/*
 * Saves screen captures as JPEGs into DCIM/CGMP-Prints through MediaStore and trims that folder to
 * a configurable size. saveScreenshot inserts a MediaStore entry, writes the compressed bitmap
 * into it and then calls cleanOldPrints. cleanOldPrints lists the folder directly on disk and
 * deletes the oldest files beyond the limit from getMaxPrintsLimit. That limit comes from Flutter
 * shared preferences and falls back to 2048. getPrintCount counts the same .png and .jpg files.
 */
package com.garterex.app.storage

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PrintStorageManager(private val context: Context) {

    companion object {
        private const val TAG = "GarteRex-Storage"
        private const val FOLDER_NAME = "CGMP-Prints"
        /**
         * Number of prints kept when no numeric limit is stored.
         */
        private const val MAX_PRINTS = 2048
    }

    fun getMaxPrintsLimit(): Int {
        return try {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // Read through prefs.all so a value of any numeric type is accepted and converted with
            // toInt; a missing or non-numeric value gives MAX_PRINTS.
            val limit = prefs.all["flutter.max_prints_limit"]
            if (limit is Number) {
                limit.toInt()
            } else MAX_PRINTS
        } catch (e: Exception) {
            Log.e(TAG, "Error getting max prints limit: ${e.message}")
            MAX_PRINTS
        }
    }

    fun saveScreenshot(bitmap: Bitmap, platformName: String = "uber", suffix: String = ""): String? {
        // Kept outside the try, so a failed write can delete the entry it inserted.
        var uri: Uri? = null
        try {
            val timestamp = SimpleDateFormat("dd-MM-yyyy_HHmmss", Locale.getDefault()).format(Date())
            // Capitalises only the first character, e.g. the default "uber" becomes "Uber".
            val safePlatform = platformName.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            // E.g. platform "uber" and suffix "a" give CGMP_Uber_<dd-MM-yyyy_HHmmss>_a.jpg; an
            // empty suffix adds no trailing underscore.
            val fileName = "CGMP_${safePlatform}_${timestamp}${if (suffix.isNotEmpty()) "_$suffix" else ""}.jpg"
            Log.d(TAG, "📸 Salvando print: $fileName")

            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // Puts the entry under DCIM/CGMP-Prints, the same folder that cleanOldPrints and
                // getPrintCount read from disk.
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}${File.separator}$FOLDER_NAME")
            }

            val resolver = context.contentResolver
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            
            if (uri == null) {
                Log.e(TAG, "❌ MediaStore retornou URI nula")
                return null
            }

            // When openOutputStream returns null, the elvis branch deletes the entry just inserted
            // so no empty image remains.
            resolver.openOutputStream(uri)?.use { outputStream ->
                // Usamos Bitmap.compress para ter controle total da qualidade JPEG
                val quality = 85
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                outputStream.flush()
                Log.i(TAG, "✅ Screenshot salvo: $fileName → $uri")
                
                // Limpeza automática de prints antigos após salvar
                cleanOldPrints()
                return uri.toString()
            } ?: run {
                Log.e(TAG, "❌ Falha ao abrir OutputStream para URI: $uri")
                resolver.delete(uri, null, null)
                return null
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erro ao salvar screenshot: ${e.message}")
            // Any exception after insert removes the partly written entry.
            uri?.let { context.contentResolver.delete(it, null, null) }
            return null
        }
    }

    /**
     * The default is evaluated on each call, so a changed stored limit takes effect on the next
     * save.
     */
    fun cleanOldPrints(keepCount: Int = getMaxPrintsLimit()) {
        // 999999 ou mais significa limite ilimitado
        if (keepCount >= 999999) {
            Log.i(TAG, "🧹 Limpeza de prints desativada (limite configurado como Ilimitado).")
            return
        }
        try {
            val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val printsDir = File(dcimDir, FOLDER_NAME)
            
            if (!printsDir.exists()) return

            val files = printsDir.listFiles { file -> 
                file.isFile && (file.name.endsWith(".png") || file.name.endsWith(".jpg")) 
            }?.toList() ?: return

            // E.g. 2050 files with keepCount 2048 sort oldest first and delete the first two; a
            // keepCount of 0 or less deletes every matching file.
            if (files.size <= keepCount) return

            // Ordena por data de modificação — mantém os mais recentes
            val toDelete = files.sortedBy { it.lastModified() }.take(files.size - keepCount)
            // The result of delete is not checked, so the logged count is the number of files
            // attempted.
            toDelete.forEach { it.delete() }
            Log.i(TAG, "🧹 ${toDelete.size} prints antigos removidos. Mantidos: $keepCount")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erro na limpeza: ${e.message}")
        }
    }

    fun getPrintCount(): Int {
        return try {
            val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val printsDir = File(dcimDir, FOLDER_NAME)
            // A missing folder, a null listing or any exception all count as zero.
            if (!printsDir.exists()) return 0
            printsDir.listFiles { file -> 
                file.isFile && (file.name.endsWith(".png") || file.name.endsWith(".jpg")) 
            }?.size ?: 0
        } catch (e: Exception) { 0 }
    }
}
