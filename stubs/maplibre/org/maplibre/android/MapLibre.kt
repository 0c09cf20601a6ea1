/*
 * Stand-in for org.maplibre.android.MapLibre (org.maplibre.gl:android-sdk), whose native renderer
 * cannot load under Robolectric: keeps the application context and the connectivity override.
 */
package org.maplibre.android

import android.content.Context
import android.net.ConnectivityManager

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()
        private var context: Context? = null
        /** null: follow the device's connectivity; true/false: forced. */
        private var connected: Boolean? = null

        @JvmStatic fun getInstance(context: Context): MapLibre {
            this.context = context.applicationContext
            return instance
        }

        @JvmStatic fun setConnected(connected: Boolean?) { this.connected = connected }

        /** The forced value, else what the ConnectivityManager reports (true when unknown). */
        @Suppress("DEPRECATION")
        @JvmStatic fun isConnected(): Boolean = connected
            ?: context?.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected
            ?: true
    }
}
