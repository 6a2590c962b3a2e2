package dance.vibz.android.old

import android.opengl.GLES20

/**
 * Compiles the source as a shader of the given type (GL_VERTEX_SHADER or GL_FRAGMENT_SHADER) and
 * returns its handle. A GL context must be current.
 */
fun loadShader(type: Int, shaderCode: GLSLSourceCode): Int {
    return GLES20.glCreateShader(type).also { shader ->
        GLES20.glShaderSource(shader, shaderCode.shaderCode)
        GLES20.glCompileShader(shader)
    }
}
