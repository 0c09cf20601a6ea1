/*
 * A stretch of route between two distances in metres; lengthM is their difference.
 */
package com.zalralio.track

/** Tramo [fromM..toM] de la ruta, en metros. */
data class Stretch(val fromM: Double, val toM: Double) {
    val lengthM: Double get() = toM - fromM
}
