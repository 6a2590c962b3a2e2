package dance.vibz.android.old

import android.content.Context
import android.opengl.GLES20

/**
 * One GL program. setProgram compiles and links it, so a GL context must be current.
 */
class Shader {
    var mProgram: Int = 0

    fun setProgram(vertexCode: String, fragmentCode: String, context: Context) {
        mProgram = GLES20.glCreateProgram()
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, GLSLSourceCode(vertexCode)))
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, GLSLSourceCode(fragmentCode)))
        GLES20.glLinkProgram(mProgram)
    }

    fun useProgram() {
        GLES20.glUseProgram(mProgram)
    }

    // The location of the attribute with this name, or else of the uniform.
    fun getHandle(name: String): Int {
        val handle = GLES20.glGetAttribLocation(mProgram, name)
        return if (handle != -1) handle else GLES20.glGetUniformLocation(mProgram, name)
    }
}
