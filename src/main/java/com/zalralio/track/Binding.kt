package com.zalralio.track

/** One hardware key assignment: a short press and a long press each map to an action. */
data class Binding(val keyCode: Int, val short: Action, val long: Action)
