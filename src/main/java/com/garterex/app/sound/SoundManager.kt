/*
 * Plays short sound effects from one shared object: init builds a SoundPool with up to five
 * streams, queues nine raw resources and maps each key to its sample id, while a load listener
 * marks ids as ready. playSound first checks the user setting in Flutter's shared preferences and
 * runs init lazily if needed. It then plays through SoundPool when the sample is loaded and
 * otherwise through a one-shot MediaPlayer. If that player cannot be created, the key is parked
 * and the load listener plays it once its sample finishes loading. All callers share the map,
 * ready set and pending key through the object's fields.
 */
package com.garterex.app.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.util.Log
import com.garterex.app.R
import org.json.JSONObject

object SoundManager {
    private const val TAG = "GarteRexSoundManager"
    private var soundPool: SoundPool? = null
    /**
     * Keys map to ids from SoundPool.load, which exist before loading finishes, so an id being
     * present here does not mean it can be played yet.
     */
    private val soundMap = mutableMapOf<String, Int>()
    /**
     * Holds only ids whose load callback reported status 0; playSound plays through SoundPool only
     * for these.
     */
    private val loadedSoundIds = mutableSetOf<Int>()
    /**
     * Holds at most one key, so a later failed request replaces an earlier one; the listener
     * clears it after playing.
     */
    private var pendingPlaySoundKey: String? = null
    
    /**
     * Set only after the pool is built and every load is queued, so an exception in init leaves it
     * false and the next playSound tries again.
     */
    private var isInitialized = false

    fun init(context: Context) {
        if (isInitialized) return
        
        try {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            soundPool = SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(audioAttributes)
                .build()

            // Registered before any load call, so no completion callback arrives without a
            // listener; a non-zero status leaves the id out of loadedSoundIds.
            soundPool?.setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0) {
                    loadedSoundIds.add(sampleId)
                    Log.d(TAG, "Som sampleId=$sampleId carregado com sucesso.")
                    
                    val key = pendingPlaySoundKey
                    if (key != null) {
                        val pendingId = soundMap[key]
                        // Plays the pending sound only when the finished sample is the one it
                        // waits for; e.g. with "falha" pending, the callback for "turno" leaves it
                        // pending.
                        if (pendingId == sampleId) {
                            soundPool?.play(sampleId, 1f, 1f, 1, 0, 1f)
                            pendingPlaySoundKey = null
                        }
                    }
                }
            }

            // Carrega todos os sons para o SoundPool
            soundPool?.let { pool ->
                soundMap["boas_vindas"] = pool.load(context, R.raw.boas_vindas, 1)
                soundMap["turno"] = pool.load(context, R.raw.turno, 1)
                soundMap["clique"] = pool.load(context, R.raw.clique, 1)
                soundMap["corrida_boa"] = pool.load(context, R.raw.corrida_boa, 1)
                soundMap["corrida_ruim"] = pool.load(context, R.raw.corrida_ruim, 1)
                soundMap["falha"] = pool.load(context, R.raw.falha, 1)
                soundMap["nao_aceito"] = pool.load(context, R.raw.nao_aceito, 1)
                soundMap["aceite"] = pool.load(context, R.raw.aceite, 1)
                soundMap["sucesso"] = pool.load(context, R.raw.sucesso, 1)
            }
            
            // Set to true even if some individual loads later fail, since their status only
            // arrives later in the listener.
            isInitialized = true
            Log.d(TAG, "SoundManager inicializado com sucesso.")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao inicializar SoundManager: $e")
        }
    }

    fun playSound(context: Context, soundKey: String) {
        try {
            // Verifica se os efeitos sonoros estão ativados nas configurações do usuário
            if (!isSoundEnabled(context)) return

            if (!isInitialized) {
                init(context.applicationContext)
            }

            val soundId = soundMap[soundKey]
            // A zero id is handled like a missing key, so that request goes straight to
            // MediaPlayer.
            if (soundId != null && soundId != 0) {
                if (loadedSoundIds.contains(soundId)) {
                    soundPool?.play(soundId, 1f, 1f, 1, 0, 1f)
                    Log.d(TAG, "Tocando som via SoundPool: $soundKey")
                } else {
                    // Se ainda não carregou, toca via MediaPlayer. Só se ele falhar, guarda em
                    // pendência para tocar assim que carregar, para não tocar duas vezes.
                    if (!playViaMediaPlayer(context, soundKey)) pendingPlaySoundKey = soundKey
                }
            } else {
                // Fallback caso a chave não exista no map
                playViaMediaPlayer(context, soundKey)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao tocar som $soundKey: $e")
        }
    }

    /** Returns whether a player was created and started. */
    private fun playViaMediaPlayer(context: Context, soundKey: String): Boolean {
        return try {
            // Unknown keys fall back to the click sound, so a key absent from soundMap still plays
            // something.
            val resId = when (soundKey) {
                "boas_vindas" -> R.raw.boas_vindas
                "turno" -> R.raw.turno
                "clique" -> R.raw.clique
                "corrida_boa" -> R.raw.corrida_boa
                "corrida_ruim" -> R.raw.corrida_ruim
                "falha" -> R.raw.falha
                "nao_aceito" -> R.raw.nao_aceito
                "aceite" -> R.raw.aceite
                "sucesso" -> R.raw.sucesso
                else -> R.raw.clique
            }

            val player = MediaPlayer.create(context, resId)
            // Each fallback player releases itself when playback completes; create returns null
            // when the resource cannot be prepared, and then nothing is started.
            player?.setOnCompletionListener { mp ->
                try {
                    mp.release()
                } catch (e: Exception) {
                    // Ignore
                }
            }
            player?.start()
            Log.d(TAG, "Tocando som via MediaPlayer: $soundKey")
            // True only when create returned a player, which tells playSound whether to park the
            // key as pending.
            player != null
        } catch (e: Exception) {
            Log.e(TAG, "Erro no fallback MediaPlayer para $soundKey: $e")
            false
        }
    }

    /**
     * Reads a JSON string kept under the "flutter." key prefix; a missing entry, missing field or
     * unparsable JSON all leave sound on.
     */
    fun isSoundEnabled(context: Context): Boolean {
        return try {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val rawJson = prefs.getString("flutter.garterex_user_preferences", null)
            if (rawJson != null) {
                val jsonObject = JSONObject(rawJson)
                jsonObject.optBoolean("soundEffectsEnabled", true)
            } else {
                true // Ativo por padrão
            }
        } catch (e: Exception) {
            true
        }
    }
}
