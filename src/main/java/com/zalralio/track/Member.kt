package com.zalralio.track

/** Unidad del grupo para pintar en el mapa. */
class Member(
    val nick: String,
    val me: Boolean,
    val sos: Boolean,
    val lat: Double?,
    val lon: Double?,
    val ageS: Int?,
)
