/*
 * Drives TurnStateManager against the Flutter shared preferences and the journeys table of
 * RidePersistenceManager. Tests start a turn, then move its start or pause times into the past by
 * rewriting the stored UTC strings, so elapsed and accumulated figures can be checked in whole
 * minutes without waiting. The journey helper reads one journey's end, its net duration and the
 * total journey count. Together these show whether a turn closed its row or split into a new one.
 */
package com.garterex.app.persistence

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TurnStateManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val turn = TurnStateManager(context)
    private val db = RidePersistenceManager(context)
    private val minute = 60_000L
    /**
     * Start of today in the default time zone, used to place turns across the day boundary.
     */
    private val midnight = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    /**
     * The local date one millisecond before midnight, in the same yyyy-MM-dd form that the split
     * test expects on a journey's data column.
     */
    private val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(midnight - 1))

    /**
     * UTC with a literal Z and milliseconds, the form getStartTime is expected to return in the
     * split test.
     */
    private fun iso(millis: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private fun setStartedAt(millis: Long) = prefs.edit().putString("flutter.turno_start_time", iso(millis)).apply()

    /** fim and duracao_ms of a journey, and how many journeys there are. */
    private fun journey(id: Long): Triple<Long?, Long, Int> =
        db.readableDatabase.rawQuery("SELECT fim, duracao_ms, (SELECT COUNT(*) FROM jornadas) FROM jornadas WHERE id = ?", arrayOf(id.toString())).use {
            it.moveToFirst()
            // fim is null while the journey is open, so it is read as nullable; the count subquery
            // runs over the whole table, not just this id.
            Triple(if (it.isNull(0)) null else it.getLong(0), it.getLong(1), it.getInt(2))
        }

    @Test
    fun countsNetMinutesAndRecordsOneJourney() {
        // A second startTurn must keep the same active journey id, and the count of 1 below
        // confirms that no second row was opened.
        turn.startTurn()
        val id = prefs.getLong("flutter.jornada_ativa_id", -1L)
        turn.startTurn()
        assertEquals(id, prefs.getLong("flutter.jornada_ativa_id", -1L))

        val now = System.currentTimeMillis()
        // The turn starts 60 minutes ago and is paused, and the pause is then made to begin 20
        // minutes ago. Resuming removes that pause, leaving 60 − 20 = 40 net minutes.
        setStartedAt(now - 60 * minute)
        turn.pauseTurn()
        prefs.edit().putString("flutter.turno_paused_start_time", iso(now - 20 * minute)).apply()
        turn.resumeTurn()
        assertEquals(40, turn.getElapsedTimeMinutes())

        // Stopping adds the 40 minutes to today's total and closes the journey with that net
        // duration and an end time. It leaves no open journey, while elapsed time keeps reporting
        // the last turn's 40.
        turn.stopTurn()
        assertEquals(40, (turn.getTodayAccumulatedMs() / minute).toInt())
        val (end, duration, count) = journey(id)
        assertEquals(40, (duration / minute).toInt())
        assertNotEquals(null, end)
        assertEquals(1, count)
        assertNull(db.getJornadaAtiva())
        assertEquals(40, turn.getElapsedTimeMinutes())
    }

    @Test
    fun autoStopEndsTheTurnWhenTheLastRideEnded() {
        // With no ride recorded, auto-stop leaves zero elapsed minutes. The next startTurn opens a
        // second journey, as the count of 2 below shows.
        turn.startTurn()
        turn.autoStopTurnExpired()
        assertEquals(0, turn.getElapsedTimeMinutes())

        turn.startTurn()
        val id = prefs.getLong("flutter.jornada_ativa_id", -1L)
        val now = System.currentTimeMillis()
        setStartedAt(now - 90 * minute)
        // The turn should end at the ride time plus 30 minutes, now − 30. That gives 90 − 30 = 60
        // minutes of work rather than the full 90.
        turn.setLastRideTime(now - 60 * minute, 30 * minute)
        turn.autoStopTurnExpired()

        assertEquals(60, (turn.getTodayAccumulatedMs() / minute).toInt())
        // Exact equality holds because the end comes from the given times, not the clock. The
        // count is 2 because the first auto-stopped turn kept its row.
        assertEquals(Triple<Long?, Long, Int>(now - 30 * minute, 60 * minute, 2), journey(id))
        assertEquals(false, turn.isTurnStarted())
    }

    @Test
    fun splitsAnActiveTurnAtLocalMidnight() {
        turn.startTurn()
        val oldId = prefs.getLong("flutter.jornada_ativa_id", -1L)
        // A turn begun two hours before midnight and dated yesterday, with 5 minutes already
        // counted for yesterday.
        setStartedAt(midnight - 120 * minute)
        prefs.edit().putString("flutter.turno_today_date", yesterday).putLong("flutter.turno_today_accumulated_ms", 5 * minute).apply()

        // This read is the only call before the checks below, so it is what splits the turn.
        // Yesterday's 5 minutes do not carry into today's total of 0.
        assertEquals(0L, turn.getTodayAccumulatedMs())

        // The old journey closes at midnight with its 120 minutes. A new journey opens at midnight
        // dated today, its id replaces the active id in preferences, and the start time moves to
        // midnight.
        assertEquals(Triple<Long?, Long, Int>(midnight, 120 * minute, 2), journey(oldId))
        val open = db.getJornadaAtiva()!!
        assertEquals(midnight, open["inicio"])
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()), open["data"])
        assertEquals(open["id"], prefs.getLong("flutter.jornada_ativa_id", -1L))
        assertEquals(iso(midnight), turn.getStartTime())
    }

    @Test
    fun aPauseOverMidnightCountsNeitherDayAsWork() {
        turn.startTurn()
        val oldId = prefs.getLong("flutter.jornada_ativa_id", -1L)
        // Work ran from 120 to 30 minutes before midnight, then a pause spanned midnight until the
        // resume below.
        setStartedAt(midnight - 120 * minute)
        prefs.edit().putString("flutter.turno_paused_start_time", iso(midnight - 30 * minute))
            .putString("flutter.turno_today_date", yesterday).apply()

        turn.resumeTurn()

        // The old journey keeps only its 90 minutes of work, and the new day shows 0 elapsed
        // minutes, since the time from the pause until now counts as pause on both sides.
        assertEquals(90 * minute, journey(oldId).second)
        assertEquals(0, turn.getElapsedTimeMinutes())
    }
}
