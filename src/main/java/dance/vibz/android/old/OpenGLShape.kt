/*
 * Base for drawable shapes. Construction compiles both sources, attaches them to a caller-supplied
 * program and links it, so it must run where GL ES calls are valid. Subclasses then implement
 * draw.
 */
package dance.vibz.android.old

import android.opengl.GLES20

abstract class OpenGLShape(program: GLESProgram,
                           vertexShaderCode: GLSLSourceCode = GLSLSourceCode(sampleVertexShaderCode),
                           fragmentShaderCode: GLSLSourceCode = GLSLSourceCode(sampleFragmentShaderCode)) {


    protected val myProgram: GLESProgram

    init {
        val vertexShader: Int = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)
        // Only the handle is stored; creating the program is left to the caller.
        myProgram = program


        // add the vertex shader to program
        GLES20.glAttachShader(program.programRef, vertexShader)

        // add the fragment shader to program
        GLES20.glAttachShader(program.programRef, fragmentShader)


        // creates OpenGL ES program executables
        GLES20.glLinkProgram(program.programRef)

    }

    abstract fun draw(mMVPMatrix: FloatArray)
}
