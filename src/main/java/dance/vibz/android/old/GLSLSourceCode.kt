/*
 * Wraps a GLSL source string so shader code has its own type.
 */
package dance.vibz.android.old

data class GLSLSourceCode(val shaderCode :String) {

}
