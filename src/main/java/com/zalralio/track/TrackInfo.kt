package com.zalralio.track

/** Resumen en kilómetros de una traza. */
class TrackInfo(
    val km: Double,
    val trackKm: Double,       // longitud de la traza
    val offM: Double
)
