/*
 * Tracks a work turn's start, pauses and net worked time in the SharedPreferences file shared with
 * the Flutter side, under "flutter."-prefixed keys. Each start, pause, resume and stop call, and
 * getTodayAccumulatedMs, first runs checkAndResetDailyBoundary. When a running turn has crossed
 * local midnight, that check closes its jornada record at midnight and opens a new one from
 * midnight. Net time is always end minus start minus the stored paused total, clamped at zero. The
 * end is now, the open pause's start, or the last ride's end. A turn runs through startTurn,
 * optional pauseTurn/resumeTurn pairs, then stopTurn or autoStopTurnExpired, and either stop path
 * clears the turn keys.
 */
package com.garterex.app.persistence

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.garterex.app.sound.SoundManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

/**
 * The context is used to open the preferences file and is passed to RidePersistenceManager and
 * SoundManager on each call that needs them.
 */
class TurnStateManager(private val context: Context) {

    companion object {
        private const val TAG = "GarteRex-TurnState"
        /**
         * This is the file name the Flutter shared_preferences plugin uses on Android, and its
         * keys carry the "flutter." prefix, so both sides read the same values.
         */
        private const val PREFS_NAME = "FlutterSharedPreferences"
        
        // Keys do SharedPreferences
        private const val KEY_START_TIME = "flutter.turno_start_time"
        /**
         * This key exists only while paused; its presence alone is what isTurnPaused reports.
         */
        private const val KEY_PAUSED_START_TIME = "flutter.turno_paused_start_time"
        /**
         * This holds only finished pauses; callers account for a still-open pause separately.
         */
        private const val KEY_TOTAL_PAUSED_MS = "flutter.turno_total_paused_duration_ms"
        private const val KEY_LAST_RIDE_DURATION_MS = "flutter.turno_last_ride_duration_ms"

    }

    /**
     * The file is opened on first access rather than at construction.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Every stored start and pause string uses this UTC pattern; a string in another shape makes
     * parse throw, and each caller catches that.
     */
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * The stored yyyy-MM-dd date uses the default time zone. A different date means the day
     * changed since the last call, and a running turn is split at today's midnight. A missing date
     * is just recorded.
     */
    private fun checkAndResetDailyBoundary() {
        val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val storedDate = prefs.getString("flutter.turno_today_date", null)
        if (storedDate != null && storedDate != todayDate) {
            val editor = prefs.edit()
            // Mudou o dia! Verifica se há turno ativo
            val startTimeStr = prefs.getString(KEY_START_TIME, null)
            if (startTimeStr != null) {
                try {
                    val startDate = isoFormat.parse(startTimeStr)
                    if (startDate != null) {
                        // This is midnight in the device time zone, while stored strings are UTC;
                        // both are compared as epoch millis, so they agree.
                        val calNow = Calendar.getInstance()
                        calNow.set(Calendar.HOUR_OF_DAY, 0)
                        calNow.set(Calendar.MINUTE, 0)
                        calNow.set(Calendar.SECOND, 0)
                        calNow.set(Calendar.MILLISECOND, 0)
                        val todayMidnight = calNow.timeInMillis

                        // A pause still open at midnight counts up to midnight, like a finished one.
                        val openPauseMs = prefs.getString(KEY_PAUSED_START_TIME, null)?.let { isoFormat.parse(it) }?.let { max(0L, todayMidnight - it.time) } ?: 0L
                        val totalPausedMs = prefs.getLong(KEY_TOTAL_PAUSED_MS, 0L) + openPauseMs
                        // Example: the turn started yesterday at 20:00 with 10 min of finished
                        // pauses and a pause open since 23:30. That is 30 + 10 = 40 min paused, so
                        // 240 − 40 = 200 min is active before midnight.
                        val activeDurationMs = max(0L, todayMidnight - startDate.time - totalPausedMs)
                        
                        val previousAccumulatedMs = prefs.getLong("flutter.turno_today_accumulated_ms", 0L)
                        editor.putLong("flutter.turno_today_accumulated_ms", previousAccumulatedMs + activeDurationMs)
                        Log.d(TAG, "📆 Dividindo turno na virada de dia. Ontem acumulou: ${activeDurationMs / 60000} min.")

                        // Finalize yesterday's active journey
                        val db = RidePersistenceManager(context)
                        val activeId = prefs.getLong("flutter.jornada_ativa_id", -1L)
                        // The stored id is preferred. If it is absent, the "id" from
                        // getJornadaAtiva is used when it is a Long. If both are missing, -1 skips
                        // closing.
                        val idToClose = if (activeId != -1L) activeId else (db.getJornadaAtiva()?.get("id") as? Long ?: -1L)
                        if (idToClose != -1L) {
                            db.finalizarJornada(idToClose, todayMidnight, activeDurationMs)
                        }

                        // Reinicie para o início do dia de hoje
                        val newStartTimeStr = isoFormat.format(Date(todayMidnight))
                        // The turn now counts from midnight, and the paused total resets because
                        // everything before midnight was settled above.
                        editor.putString(KEY_START_TIME, newStartTimeStr)
                        editor.putLong(KEY_TOTAL_PAUSED_MS, 0L)
                        
                        // The new record takes today's date string and midnight as its start, and
                        // its id replaces the stored one.
                        val newJornadaId = db.insertJornada(todayDate, todayMidnight)
                        editor.putLong("flutter.jornada_ativa_id", newJornadaId)
                        
                        // Se estiver pausado, também reinicie o tempo de pausa
                        if (prefs.getString(KEY_PAUSED_START_TIME, null) != null) {
                            // An open pause restarts at midnight, because its part before midnight
                            // was already deducted above.
                            editor.putString(KEY_PAUSED_START_TIME, newStartTimeStr)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Erro ao dividir turno na virada do dia: ${e.message}")
                }
            }
            // The date is written whether or not a turn was running, so the split happens at most
            // once per date change.
            editor.putString("flutter.turno_today_date", todayDate)
            editor.putLong("flutter.turno_today_accumulated_ms", 0L)
            editor.apply()
            Log.d(TAG, "📆 Virada de dia processada para $todayDate.")
        } else if (storedDate == null) {
            prefs.edit().putString("flutter.turno_today_date", todayDate).apply()
        }
    }

    /**
     * Reuses the record from getJornadaAtiva if one exists, otherwise inserts one for today. It
     * then resets all pause state and records the record id.
     */
    fun startTurn() {
        checkAndResetDailyBoundary()
        val nowStr = isoFormat.format(Date())
        
        // Registrar a jornada
        val db = RidePersistenceManager(context)
        val dataHoje = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        
        // Se já houver uma jornada ativa, reutilizar
        val jornadaAtiva = db.getJornadaAtiva()
        val jornadaId = if (jornadaAtiva != null) {
            jornadaAtiva["id"] as Long
        } else {
            db.insertJornada(dataHoje, System.currentTimeMillis())
        }

        val editor = prefs.edit()
        editor.putString(KEY_START_TIME, nowStr)
        editor.remove(KEY_PAUSED_START_TIME)
        editor.putLong(KEY_TOTAL_PAUSED_MS, 0L)
        // The last ride is seeded with now and zero duration, so autoStopTurnExpired has an end
        // point even when no ride was registered.
        editor.putLong("flutter.turno_last_ride_time", System.currentTimeMillis())
        editor.putLong(KEY_LAST_RIDE_DURATION_MS, 0L)
        editor.putLong("flutter.jornada_ativa_id", jornadaId)
        editor.apply()
        SoundManager.playSound(context, "turno")
        Log.d(TAG, "⏱️ Turno iniciado às $nowStr | ID Jornada: $jornadaId")
    }

    fun pauseTurn() {
        // The day check runs first, so a turn from another day is split before this pause starts.
        checkAndResetDailyBoundary()
        // Turno não recebe o tempo de descanso
        val nowStr = isoFormat.format(Date())
        val editor = prefs.edit()
        editor.putString(KEY_PAUSED_START_TIME, nowStr)
        editor.apply()
        Log.d(TAG, "⏱️ Turno pausado às $nowStr")
    }

    fun resumeTurn() {
        // The day check runs first, so a pause over midnight adds only today's part to the total.
        checkAndResetDailyBoundary()
        val pausedStartTimeStr = getPausedStartTime()
        if (pausedStartTimeStr != null) {
            try {
                val pausedDate = isoFormat.parse(pausedStartTimeStr)
                if (pausedDate != null) {
                    val now = System.currentTimeMillis()
                    // Example: paused at 10:00 and resumed at 10:25 adds 25 min to the paused
                    // total.
                    val pauseDurationMs = now - pausedDate.time
                    val currentTotalPausedMs = getTotalPausedDurationMs()
                    val newTotalPausedMs = currentTotalPausedMs + pauseDurationMs

                    val editor = prefs.edit()
                    editor.putLong(KEY_TOTAL_PAUSED_MS, newTotalPausedMs)
                    editor.remove(KEY_PAUSED_START_TIME)
                    editor.apply()

                    Log.d(TAG, "⏱️ Turno retomado. Duração da pausa: ${pauseDurationMs / 1000}s. Pausa total: ${newTotalPausedMs / 1000}s.")
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Erro ao calcular tempo de pausa: ${e.message}")
            }
        }
        // Reached when no pause was open or parsing failed. The key is cleared so the turn stops
        // reading as paused, and no time is added.
        prefs.edit().remove(KEY_PAUSED_START_TIME).apply()
    }

    fun stopTurn() {
        checkAndResetDailyBoundary()
        val startTimeStr = getStartTime()
        if (startTimeStr != null) {
            try {
                val startDate = isoFormat.parse(startTimeStr)
                if (startDate != null) {
                    // Se estiver pausado, desconta o tempo em que estava parado desde a pausa
                    val pausedStartTimeStr = getPausedStartTime()
                    // While paused, the turn ends at the pause start. The open pause is not in the
                    // stored total, so this keeps it out of the worked time.
                    val endTimeMillis = if (pausedStartTimeStr != null) {
                        val pausedDate = isoFormat.parse(pausedStartTimeStr)
                        pausedDate?.time ?: System.currentTimeMillis()
                    } else {
                        System.currentTimeMillis()
                    }

                    val totalPausedMs = getTotalPausedDurationMs()
                    
                    // Duração total bruta
                    val rawDurationMs = endTimeMillis - startDate.time
                    // Example: start 08:00, now 12:00, 30 min paused gives 240 − 30 = 210 min. If
                    // paused since 11:00, the end becomes 11:00 and the result is 150 min.
                    val durationMs = max(0L, rawDurationMs - totalPausedMs)
                    
                    // Adiciona ao acumulado de hoje
                    val previousAccumulatedMs = getTodayAccumulatedMs()
                    val newAccumulatedMs = previousAccumulatedMs + durationMs
                    val editor = prefs.edit()
                    editor.putLong("flutter.turno_today_accumulated_ms", newAccumulatedMs)
                    editor.apply()
                    
                    // Finalize the active journey
                    val db = RidePersistenceManager(context)
                    val activeId = prefs.getLong("flutter.jornada_ativa_id", -1L)
                    val idToClose = if (activeId != -1L) activeId else (db.getJornadaAtiva()?.get("id") as? Long ?: -1L)
                    if (idToClose != -1L) {
                        // The record is closed with the same end time and net duration used for
                        // the accumulated total.
                        db.finalizarJornada(idToClose, endTimeMillis, durationMs)
                    }

                    Log.d(TAG, "⏱️ Duração líquida do turno adicionada ao acumulado: ${durationMs / 60000} min. Novo acumulado: ${newAccumulatedMs / 60000} min. ID Jornada: $idToClose")
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Erro ao calcular tempo trabalhado no stopTurn: ${e.message}")
            }
        }

        // Limpa dados do turno ativo
        val editor = prefs.edit()
        editor.remove(KEY_START_TIME)
        editor.remove(KEY_PAUSED_START_TIME)
        editor.remove(KEY_TOTAL_PAUSED_MS)
        editor.remove("flutter.turno_last_ride_time")
        editor.remove(KEY_LAST_RIDE_DURATION_MS)
        editor.remove("flutter.jornada_ativa_id")
        editor.apply()
        Log.d(TAG, "⏱️ Turno finalizado")
    }

    /**
     * Ends the turn at the last ride's end instead of now, so idle time after the last ride is not
     * counted.
     */
    fun autoStopTurnExpired() {
        checkAndResetDailyBoundary()
        val startTimeStr = getStartTime()
        if (startTimeStr != null) {
            try {
                val startDate = isoFormat.parse(startTimeStr)
                if (startDate != null) {
                    // Usa o fim da última corrida como fim do turno
                    val lastRideTime = getLastRideTime()
                    val lastRideDurationMs = getLastRideDurationMs()
                    // Example: last ride at 14:00 lasting 30 min gives an end of 14:30. With a
                    // start of 08:00 and 60 min paused, net is 390 − 60 = 330 min. A last-ride
                    // time of 0 sets end to start, giving 0.
                    val endTimeMillis = if (lastRideTime > 0L) lastRideTime + lastRideDurationMs else startDate.time

                    val totalPausedMs = getTotalPausedDurationMs()
                    
                    val rawDurationMs = endTimeMillis - startDate.time
                    val durationMs = max(0L, rawDurationMs - totalPausedMs)
                    
                    val previousAccumulatedMs = getTodayAccumulatedMs()
                    val newAccumulatedMs = previousAccumulatedMs + durationMs

                    // Finaliza a jornada
                    val db = RidePersistenceManager(context)
                    val activeId = prefs.getLong("flutter.jornada_ativa_id", -1L)
                    val idToClose = if (activeId != -1L) activeId else (db.getJornadaAtiva()?.get("id") as? Long ?: -1L)
                    if (idToClose != -1L) {
                        db.finalizarJornada(idToClose, endTimeMillis, durationMs)
                    }

                    // The accumulated total and the cleared turn keys go into one editor, so they
                    // are applied together.
                    val editor = prefs.edit()
                    editor.putLong("flutter.turno_today_accumulated_ms", newAccumulatedMs)
                    editor.remove(KEY_START_TIME)
                    editor.remove(KEY_PAUSED_START_TIME)
                    editor.remove(KEY_TOTAL_PAUSED_MS)
                    editor.remove("flutter.turno_last_ride_time")
                    editor.remove(KEY_LAST_RIDE_DURATION_MS)
                    editor.remove("flutter.jornada_ativa_id")
                    editor.apply()
                    Log.i(TAG, "⏱️ Turno encerrado AUTOMATICAMENTE por inatividade. Duração líquida adicionada ao acumulado: ${durationMs / 60000} min. Novo acumulado: ${newAccumulatedMs / 60000} min. ID Jornada: $idToClose")
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Erro ao processar autoStopTurnExpired: ${e.message}")
            }
        }
        // Fallback caso start time seja inválido
        stopTurn()
    }

    fun getStartTime(): String? {
        return prefs.getString(KEY_START_TIME, null)
    }

    fun getPausedStartTime(): String? {
        return prefs.getString(KEY_PAUSED_START_TIME, null)
    }

    fun getTotalPausedDurationMs(): Long {
        return prefs.getLong(KEY_TOTAL_PAUSED_MS, 0L)
    }

    fun getLastRideTime(): Long {
        return prefs.getLong("flutter.turno_last_ride_time", 0L)
    }

    fun getLastRideDurationMs(): Long {
        return prefs.getLong(KEY_LAST_RIDE_DURATION_MS, 0L)
    }

    /**
     * Unlike the turn calls, this skips the day check. A zero duration makes the ride's end equal
     * its timestamp.
     */
    fun setLastRideTime(timestamp: Long, durationMs: Long = 0L) {
        val editor = prefs.edit()
        editor.putLong("flutter.turno_last_ride_time", timestamp)
        editor.putLong(KEY_LAST_RIDE_DURATION_MS, durationMs)
        editor.apply()
        Log.d(TAG, "⏱️ Última corrida registrada no gerenciador: $timestamp | Duração: ${durationMs / 60000} min")
    }

    /**
     * A read here can write, because the day check may split a turn and reset the stored date and
     * total.
     */
    fun getTodayAccumulatedMs(): Long {
        checkAndResetDailyBoundary()
        return prefs.getLong("flutter.turno_today_accumulated_ms", 0L)
    }

    fun isTurnStarted(): Boolean {
        return getStartTime() != null
    }

    fun isTurnPaused(): Boolean {
        return getPausedStartTime() != null
    }

    /**
     * Adds the running turn's net time to today's total, truncated to whole minutes; for example,
     * 119,999 ms returns 1.
     */
    fun getElapsedTimeMinutes(): Int {
        var totalAcumuladoMs = getTodayAccumulatedMs()
        val startTimeStr = getStartTime()
        if (startTimeStr != null) {
            try {
                // If parse returns null, only the accumulated total is returned.
                val startDate = isoFormat.parse(startTimeStr) ?: return (totalAcumuladoMs / 60000L).toInt()
                val pausedStartTimeStr = getPausedStartTime()
                // The end is chosen the same way as in stopTurn, so a paused turn's value stays
                // fixed until it is resumed.
                val endTimeMillis = if (pausedStartTimeStr != null) {
                    val pausedDate = isoFormat.parse(pausedStartTimeStr)
                    pausedDate?.time ?: System.currentTimeMillis()
                } else {
                    System.currentTimeMillis()
                }
                val totalPausedMs = getTotalPausedDurationMs()
                val elapsedMs = max(0L, endTimeMillis - startDate.time - totalPausedMs)
                totalAcumuladoMs += elapsedMs
            } catch (e: Exception) {
                Log.e(TAG, "❌ Erro ao calcular tempo decorrido: ${e.message}")
            }
        }
        return (totalAcumuladoMs / 60000L).toInt()
    }
}
