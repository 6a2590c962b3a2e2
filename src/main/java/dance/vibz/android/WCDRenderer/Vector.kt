package dance.vibz.android.WCDRenderer

/**
 * A position, scale or rotation (degrees) on the x, y and z axes; the components are mutable.
 */
class Vector3(var x: Float, var y: Float, var z: Float)

/**
 * A colour or bounds handed to glUniform4fv through toArray.
 */
class Vector4(val x: Float, val y: Float, val z: Float, val w: Float) {
    fun toArray(): FloatArray = floatArrayOf(x, y, z, w)
}
