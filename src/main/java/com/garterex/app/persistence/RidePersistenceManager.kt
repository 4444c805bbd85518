package com.garterex.app.persistence

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's own SQLite database of work journeys. A journey is open while its end (fim) is null;
 * duracao_ms is its net time without pauses.
 */
class RidePersistenceManager(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "garterex_rides.db"
        private const val DB_VERSION = 1
        private const val TABLE_JORNADAS = "jornadas"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_JORNADAS (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "data TEXT NOT NULL, " +
                "inicio INTEGER NOT NULL, " +
                "fim INTEGER, " +
                "duracao_ms INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** The open journey keyed by column, its "id" a Long, or null when none is open. */
    fun getJornadaAtiva(): Map<String, Any?>? =
        readableDatabase.query(TABLE_JORNADAS, null, "fim IS NULL", null, null, null, "id DESC", "1").use { c ->
            if (!c.moveToFirst()) return null
            (0 until c.columnCount).associate { i ->
                c.getColumnName(i) to when (c.getType(i)) {
                    Cursor.FIELD_TYPE_NULL -> null
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    else -> c.getString(i)
                }
            }
        }

    fun insertJornada(date: String, startMillis: Long): Long =
        writableDatabase.insertOrThrow(TABLE_JORNADAS, null, ContentValues().apply {
            put("data", date)
            put("inicio", startMillis)
        })

    fun finalizarJornada(id: Long, endMillis: Long, durationMs: Long) {
        writableDatabase.update(TABLE_JORNADAS, ContentValues().apply {
            put("fim", endMillis)
            put("duracao_ms", durationMs)
        }, "id = ?", arrayOf(id.toString()))
    }
}
