/*
 * Application startup applies the saved language and the offline preference and initializes
 * MapLibre. It then runs the account, offline-map, bindings and group-share initializers before
 * any screen opens.
 */
package com.zalralio.track

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import org.maplibre.android.MapLibre

class TrackApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Idioma guardado antes de crear actividades o localizar textos.
        L.set(getSharedPreferences("rmtrack", MODE_PRIVATE).getString("language", null))
        // MapLibre debe inicializarse antes de crear cualquier MapView.
        MapLibre.getInstance(this)
        // Modo sin conexión guardado en las preferencias.
        if (getSharedPreferences("rmtrack", MODE_PRIVATE).getBoolean("offline", false)) {
            // When the stored offline flag is set, MapLibre is marked as disconnected from the
            // start.
            MapLibre.setConnected(false)
        }
        // Inicializar cuenta, mapas offline y vínculos antes de abrir pantallas.
        Account.init(this)
        OfflineMaps.init(this)
        Bindings.init(this)
        // A failure here is only logged, so startup continues without it.
        try { GroupShare.init(this) }
        catch (t: Throwable) { Log.w("RMTrack", "Seguridad en grupo", t) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the stored language preference on every configuration change, with the same
        // read as in onCreate.
        L.set(getSharedPreferences("rmtrack", MODE_PRIVATE).getString("language", null))
    }
}
