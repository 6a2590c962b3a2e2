/*
 * Wraps an integer GL ES program handle as a value object.
 */
package dance.vibz.android.old

data class GLESProgram(val programRef: Int) {

}
