package com.garterex.app

import android.app.Application
import android.util.Log
import com.garterex.app.sound.SoundManager

/**
 * GarteRexApplication — Classe Application principal.
 *
 * Inicializa o SoundManager na inicialização do processo.
 */
class GarteRexApplication : Application() {

    override fun onCreate() {
        // SoundManager is set up here, once per process, before any activity, service or receiver
        // is created.
        super.onCreate()
        Log.i(TAG, "🚀 GarteRex Application inicializando...")

        // Inicializar SoundManager
        SoundManager.init(this)
    }

    companion object {
        const val ENGINE_ID = "garterex_engine"
        private const val TAG = "GarteRex-App"
    }
}
