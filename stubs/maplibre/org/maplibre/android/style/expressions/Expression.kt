/*
 * Stand-in for org.maplibre.android.style.expressions.Expression (org.maplibre.gl:android-sdk):
 * only carries the operator and its arguments; nothing is evaluated.
 */
package org.maplibre.android.style.expressions

class Expression(val operator: String, vararg val arguments: Any) {
    override fun toString() = "[\"$operator\"" + arguments.joinToString("") { ", $it" } + "]"

    companion object {
        @JvmStatic fun get(key: String) = Expression("get", key)
        @JvmStatic fun toColor(input: Expression) = Expression("to-color", input)
    }
}
