/*
 * Checks SoundManager.playSound through Robolectric's shadows of SoundPool and MediaPlayer. Keys
 * map to raw sounds played from the shared pool once loaded. A sound requested before its load
 * finishes plays through MediaPlayer and is not replayed when loading completes. An unmapped key
 * plays the click through MediaPlayer, and a false soundEffectsEnabled in the stored user
 * preferences silences playback. The pool is shared across tests, so tests clear its record or
 * check only their own resource.
 */
package com.garterex.app.sound

import android.content.Context
import android.media.SoundPool
import com.garterex.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SoundManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The process-wide pool that GarteRexApplication's SoundManager.init built. */
    private val pool = shadowOf(SoundManager::class.java.getDeclaredField("soundPool")
        .apply { isAccessible = true }.get(SoundManager) as SoundPool)

    /**
     * The android.resource URI of a raw resource, the data source MediaPlayer is expected to
     * receive.
     */
    private fun rawSound(resId: Int) = DataSource.toDataSource("android.resource://${context.packageName}/$resId")

    /** Lets MediaPlayer prepare the raw sound, and gives the last player created. */
    private fun mediaPlayerFor(resId: Int): () -> ShadowMediaPlayer? {
        // Without media info the shadow player cannot prepare this data source; 200 is the
        // duration and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(rawSound(resId), ShadowMediaPlayer.MediaInfo(200, 0))
        var player: ShadowMediaPlayer? = null
        // Captures each new player; the returned lambda reads it only after playSound has run.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        return { player }
    }

    @Test
    fun playsTheKeysSoundOnceItsLoadCompletes() {
        // Clears earlier playbacks, since the pool is shared across tests.
        pool.clearPlayed()
        SoundManager.playSound(context, "turno")
        // Playback from the pool is expected once, after the load is reported.
        pool.notifyResourceLoaded(R.raw.turno, true)
        assertEquals(1, pool.getResourcePlaybacks(R.raw.turno).size)
    }

    @Test
    fun aSoundPlayedByMediaPlayerBeforeItsLoadIsNotPlayedAgain() {
        val player = mediaPlayerFor(R.raw.corrida_boa)

        // Requested before its load completes, the sound goes to MediaPlayer, and the later load
        // notice must not also play it from the pool.
        SoundManager.playSound(context, "corrida_boa")
        pool.notifyResourceLoaded(R.raw.corrida_boa, true)

        assertEquals(ShadowMediaPlayer.State.STARTED, player()!!.state)
        assertTrue(pool.getResourcePlaybacks(R.raw.corrida_boa).isEmpty())
    }

    @Test
    fun playsNothingWhenTheUserTurnedSoundsOff() {
        // Loads aceite first, so an unfinished load cannot explain the silence.
        pool.notifyResourceLoaded(R.raw.aceite, true)
        pool.clearPlayed()
        // The user preferences are stored as a JSON string under the Flutter key.
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.garterex_user_preferences", """{"soundEffectsEnabled":false}""").apply()
        SoundManager.playSound(context, "aceite")
        assertFalse(pool.wasResourcePlayed(R.raw.aceite))
    }

    @Test
    fun anUnmappedKeyPlaysTheClickThroughMediaPlayer() {
        val player = mediaPlayerFor(R.raw.clique)

        // buzina has no mapping, so clique plays through MediaPlayer and never through the pool.
        SoundManager.playSound(context, "buzina")

        assertEquals(rawSound(R.raw.clique), player()!!.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player()!!.state)
        assertTrue(pool.getResourcePlaybacks(R.raw.clique).isEmpty())
    }
}
