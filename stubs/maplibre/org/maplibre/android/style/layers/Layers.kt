/*
 * Stand-in for org.maplibre.android.style.layers (org.maplibre.gl:android-sdk): layers keep the
 * properties given to them; PropertyFactory only pairs a style-spec name with a value.
 */
package org.maplibre.android.style.layers

open class PropertyValue<T>(val name: String, val value: T) {
    override fun toString() = "$name=$value"
}

abstract class Layer(val id: String, val sourceId: String) {
    /** Property name (style-spec, e.g. "line-color") to value, in the order set. */
    val properties = LinkedHashMap<String, Any?>()

    fun withProperties(vararg properties: PropertyValue<*>): Layer {
        for (p in properties) this.properties[p.name] = p.value
        return this
    }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

/** Values are a constant (String, Float, Boolean, array) or an Expression. */
object PropertyFactory {
    /**
     * Every factory takes Any with no type check, and a color given as an int stays that int,
     * while MapLibre's typed overloads turn it into an rgba string.
     */
    private fun p(name: String, value: Any) = PropertyValue(name, value)

    fun lineColor(value: Any) = p("line-color", value)
    fun lineWidth(value: Any) = p("line-width", value)
    fun lineCap(value: Any) = p("line-cap", value)
    fun lineJoin(value: Any) = p("line-join", value)
    fun lineOpacity(value: Any) = p("line-opacity", value)
    fun lineDasharray(value: Any) = p("line-dasharray", value)
    fun symbolPlacement(value: Any) = p("symbol-placement", value)
    fun symbolSpacing(value: Any) = p("symbol-spacing", value)
    fun iconImage(value: Any) = p("icon-image", value)
    fun iconRotate(value: Any) = p("icon-rotate", value)
    fun iconAllowOverlap(value: Any) = p("icon-allow-overlap", value)
    fun iconIgnorePlacement(value: Any) = p("icon-ignore-placement", value)
    fun iconRotationAlignment(value: Any) = p("icon-rotation-alignment", value)
    fun circleRadius(value: Any) = p("circle-radius", value)
    fun circleColor(value: Any) = p("circle-color", value)
    fun circleOpacity(value: Any) = p("circle-opacity", value)
    fun circleStrokeColor(value: Any) = p("circle-stroke-color", value)
    fun circleStrokeWidth(value: Any) = p("circle-stroke-width", value)
    fun textField(value: Any) = p("text-field", value)
    fun textFont(value: Any) = p("text-font", value)
    fun textSize(value: Any) = p("text-size", value)
    fun textOffset(value: Any) = p("text-offset", value)
    fun textAnchor(value: Any) = p("text-anchor", value)
    fun textColor(value: Any) = p("text-color", value)
    fun textHaloColor(value: Any) = p("text-halo-color", value)
    fun textHaloWidth(value: Any) = p("text-halo-width", value)
    fun textAllowOverlap(value: Any) = p("text-allow-overlap", value)
    fun textIgnorePlacement(value: Any) = p("text-ignore-placement", value)
}
