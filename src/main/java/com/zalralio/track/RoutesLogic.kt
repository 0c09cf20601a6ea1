/*
 * Pure functions without I/O that check server ids and GPX paths, decide what Routes.sync
 * downloads or deletes, and build each route's subtitle text.
 */
package com.zalralio.track

/** Lógica pura de las rutas: qué se descarga, qué sobra y cómo se describe cada una. */
object RoutesLogic {

    /** Ruta del banco tal como la da el servidor. */
    data class Item(
        val id: String,
        val name: String,
        val totalKm: Double,
        val entries: Int,
        val updatedAt: String,
        val gpx: String,
    )

    /** Id apto como nombre de archivo: de 1 a 64 letras ASCII, dígitos, '-' o '_'. */
    fun safeId(id: String): Boolean =
        id.length in 1..64 && id.all {
            /**
             * Only ASCII ranges count: "ab-1" passes, while "a.b" or an accented letter fails.
             */
            it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_'
        }

    /** Solo rutas bajo /api/rutas/ sin ".." ni "//". */
    fun safePath(path: String): Boolean =
        path.startsWith("/api/rutas/") && ".." !in path && "//" !in path

    /**
     * The id ends up as a file name and gpx as a request path, so both are checked.
     */
    fun usable(item: Item): Boolean = safeId(item.id) && safePath(item.gpx)

    /**
     * Qué falta por descargarse: todo lo del banco que no está en disco, y lo que hay pero el banco
     * ya sirve distinto (compara las cadenas de updated_at).
     */
    fun toDownload(items: List<Item>, index: Map<String, String>, onDisk: Set<String>): List<Item> =
        items.filter {
            // Example: "r1" on disk with index "A" while the server sends "B" is downloaded again;
            // a missing file is downloaded whatever the index says.
            usable(it) && (it.id !in onDisk || index[it.id] != it.updatedAt)
        }

    /** Qué ya no está en el banco y por tanto sobra en el móvil. */
    fun toRemove(items: List<Item>, onDisk: Set<String>): Set<String> =
        onDisk - items.map { it.id }.toSet()

    /** La ruta está en el móvil y es la versión que sirve el banco. */
    fun isCurrent(item: Item, index: Map<String, String>, onDisk: Set<String>): Boolean =
        item.id in onDisk && index[item.id] == item.updatedAt

    /** Texto de segunda línea de una ruta: km, viñetas y en qué estado está el GPX. */
    fun subtitle(item: Item, current: Boolean, onDisk: Boolean): String {
        // Uses L.locale for the decimal separator: 12.34 gives "12.3 km" or "12,3 km".
        val km = "%.1f km".format(L.locale, item.totalKm)
        // current wins; on disk but not current means the file exists with a different indexed
        // version.
        val estado = when {
            current -> tr("en el móvil")
            onDisk -> tr("hay una versión nueva")
            else -> tr("sin descargar")
        }
        // The entries count appears only when positive.
        return if (item.entries > 0) tr("%s · %s viñetas · %s", km, item.entries, estado) else "$km · $estado"
    }
}
