/*
 * What a key of the Bluetooth remote can do. The order is fixed: RemoteActivity's spinners use
 * positions in values(), and Bindings stores the names.
 */
package com.zalralio.track

/** Acción de un botón del mando; [label] es el texto de la lista. */
enum class Action(private val es: String, val repeatable: Boolean = false) {
    NONE(trLater("— nada —")),
    ZOOM_IN(trLater("Zoom más (acercar)"), true),
    ZOOM_OUT(trLater("Zoom menos (alejar)"), true),
    HEADING_UP(trLater("Mapa: rumbo arriba (gira con la marcha)")),
    NORTH_UP(trLater("Mapa: norte arriba")),
    ORIENT_TOGGLE(trLater("Mapa: alternar norte / rumbo arriba")),
    CENTER(trLater("Centrar el mapa en mi posición")),
    MODE_TOGGLE(trLater("Brújula: alternar volver / seguir el track")),
    GROUP_ACK(trLater("Aviso del grupo: Enterado / Estoy bien"));

    /** tr runs on every read, so a language change shows at once. */
    val label get() = tr(es)
}
