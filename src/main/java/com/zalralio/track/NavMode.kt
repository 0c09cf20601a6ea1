/*
 * Lists the two route navigation modes; declaration order fixes their ordinals.
 */
package com.zalralio.track

/** Modo de navegación por la ruta. */
enum class NavMode {
    REJOIN,
    FOLLOW,
}
