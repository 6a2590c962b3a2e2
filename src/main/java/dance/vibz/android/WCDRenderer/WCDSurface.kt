package dance.vibz.android.WCDRenderer

import android.opengl.GLES20
import android.opengl.Matrix

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Each vertex is x, y, z. The stride and vertex count below both derive from this.
 */
const val COORDS_PER_VERTEX = 3

open class WCDSurface {
    /**
     * The corners run TL, BL, BR, TR to form a triangle fan. Subclasses read indices 3 and 4
     * (bottom-left) and 9 and 10 (top-right) as texture bounds, so reordering the corners breaks
     * that mapping.
     */
    protected val mVertexCoords =
        floatArrayOf(
            -1.0f,
            1.0f,
            0.0f, // top left
            -1.0f,
            -1.0f,
            0.0f, // bottom left
            1.0f,
            -1.0f,
            0.0f, // bottom right
            1.0f,
            1.0f,
            0.0f, // top right
        )

    private val vertexShaderCode =
        "uniform mat4 uMVPMatrix;" + "attribute vec4 vPosition;" + "void main() {" + "  gl_Position = uMVPMatrix * vPosition;" + "}"

    private val fragmentShaderCode =
        "precision mediump float;" + "uniform vec4 vColor;" + "void main() {" + "  gl_FragColor = vColor;" + "}"

    /**
     * This is a direct buffer in native order because glVertexAttribPointer reads native memory;
     * 12 floats take 48 bytes. The position is reset to 0 so GL reads from the first float.
     */
    private val vertexBuffer: FloatBuffer =
        ByteBuffer.allocateDirect(mVertexCoords.size * 4).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().apply {
                put(mVertexCoords)
                position(0)
            }
        }

    /**
     * 12 floats / 3 = 4 vertices.
     */
    private val vertexCount: Int = mVertexCoords.size / COORDS_PER_VERTEX
    private val vertexStride: Int = COORDS_PER_VERTEX * 4 // bytes per vertex

    protected var mPosition = Vector3(0.0f, 0.0f, 0.0f)
    protected var mScale = Vector3(1.0f, 1.0f, 1.0f)
    protected var mRotation = Vector3(0.0f, 0.0f, 0.0f)
    protected var mColor = Vector4(1.0f, 1.0f, 1.0f, 1.0f)

    protected var mProgram: Int

    private var positionHandle: Int = 0
    private var mColorHandle: Int = 0

    /**
     * GL calls run here, so construction needs a current GL context on the calling thread.
     */
    constructor() {
        val vertexShader: Int = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

        // create the OpenGL ES Program
        mProgram = createProgram(vertexShader, fragmentShader)
    }

    constructor(vertexShaderCode: String, fragmentShaderCode: String) {
        val vertexShader: Int = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

        // create the OpenGL ES Program
        mProgram = createProgram(vertexShader, fragmentShader)
    }

    fun loadShader(
        type: Int,
        shaderCode: String,
    ): Int {
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)

        return GLES20.glCreateShader(type).also { shader ->
            // add the source code to the shader and compile it
            GLES20.glShaderSource(shader, shaderCode)
            GLES20.glCompileShader(shader)
        }
    }

    fun createProgram(
        vertexShader: Int,
        fragmentShader: Int,
    ): Int {
        return GLES20.glCreateProgram().also {
            // add the vertex shader to program
            GLES20.glAttachShader(it, vertexShader)

            // add the fragment shader to program
            GLES20.glAttachShader(it, fragmentShader)

            // creates OpenGL ES program executables
            GLES20.glLinkProgram(it)
        }
    }

    fun setPosition(position: Vector3) {
        mPosition = position
    }

    open fun setScale(scale: Vector3) {
        mScale = scale
    }

    fun getScale(): Vector3 {
        return mScale
    }

    fun setColor(color: Vector4) {
        mColor = color
    }

    /**
     * setScale and getScale share the Vector3 reference, so mirroring mutates the caller's vector
     * in place. Each call toggles the sign.
     */
    fun mirror() {
        mScale.x *= -1
    }

    fun mirrorX() {
        mScale.x *= -1
    }

    fun mirrorY() {
        mScale.y *= -1
    }

    fun setRotation(rotation: Vector3) {
        mRotation = rotation
    }

    /**
     * Uniforms are set on the current program, so this must run before drawShape or the subclass
     * uniform calls.
     */
    fun preDraw() {
        GLES20.glUseProgram(mProgram)
    }

    fun drawShape(transformMatrix: FloatArray) {
        // The copy leaves the caller's matrix untouched. Each call post-multiplies, so vertices
        // get rotated Z, then Y, then X (in degrees), then scaled, then translated.
        val transform = transformMatrix.copyOf()
        Matrix.translateM(transform, 0, mPosition.x, mPosition.y, mPosition.z)
        Matrix.scaleM(transform, 0, mScale.x, mScale.y, mScale.z)
        Matrix.rotateM(transform, 0, mRotation.x, 1.0f, 0.0f, 0.0f)
        Matrix.rotateM(transform, 0, mRotation.y, 0.0f, 1.0f, 0.0f)
        Matrix.rotateM(transform, 0, mRotation.z, 0.0f, 0.0f, 1.0f)

        // get handle to vertex shader's vPosition member
        positionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition").also {
            // Enable a handle to the shape vertices
            GLES20.glEnableVertexAttribArray(it)

            // Prepare the shape coordinate data
            GLES20.glVertexAttribPointer(
                it,
                COORDS_PER_VERTEX,
                GLES20.GL_FLOAT,
                false,
                vertexStride,
                vertexBuffer,
            )

            // get handle to fragment shader's vColor member
            mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor").also { color ->
                // Set color for drawing the shape
                GLES20.glUniform4fv(color, 1, mColor.toArray(), 0)

                // get handle to shape's transformation matrix
                val vPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix")

                // Pass the projection and view transformation to the shader
                GLES20.glUniformMatrix4fv(vPMatrixHandle, 1, false, transform, 0)

                // Draw the shape as a triangle fan
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, vertexCount)

                // Disable vertex array
                GLES20.glDisableVertexAttribArray(it)
            }
        }
    }

    open fun draw(transformMatrix: FloatArray) {
        preDraw()
        drawShape(transformMatrix)
    }
}
