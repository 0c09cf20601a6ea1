/*
 * Stand-in for org.maplibre.android.storage.FileSource (org.maplibre.gl:android-sdk): the
 * resources cache path is the app's files directory, MapLibre's default.
 */
package org.maplibre.android.storage

import android.content.Context

class FileSource private constructor() {
    companion object {
        @JvmStatic fun getResourcesCachePath(context: Context): String = context.filesDir.absolutePath
    }
}
