/*
 * Draws a textured version of the parent's quad, reusing its vertex data and drawShape. The
 * constructor chooses between a sampler2D and an external-OES fragment shader, and that choice
 * also decides which texture target draw binds. loadTexture fills the shared texture object from a
 * bitmap resource. Each draw first activates the program, then sets the bounds and texture
 * uniforms, then hands off to drawShape.
 */
package dance.vibz.android.WCDRenderer

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES11Ext
import android.opengl.GLES20

import dance.vibz.android.old.OESTexture

/**
 * Maps each vertex position linearly into texture space using uBounds (minX, minY, maxX, maxY) and
 * flips y. For example, with bounds (-1,-1,1,1) the top-left vertex (-1,1) gets x = 0/2 = 0 and y
 * = 1 - 2/2 = 0.
 */
internal val vShaderCode =
    "\n" +
        "            uniform mat4 uMVPMatrix;\n" +
        "            attribute vec4 vPosition;\n" +
        "            \n" +
        "            uniform vec4 uBounds;\n" +
        "            \n" +
        "            varying vec2 vTextureCoord;\n" +
        "\n" +
        "            void main() {\n" +
        "                gl_Position = uMVPMatrix * vPosition;\n" +
        "                vTextureCoord.x = (vPosition.x - uBounds.x) / (uBounds.z - uBounds.x);\n" +
        "                vTextureCoord.y = 1.0 - ((vPosition.y - uBounds.y) / (uBounds.a - uBounds.y)); \n" +
        "            }\n" +
        "        "

/**
 * Samples an ordinary 2D texture at the interpolated coordinate.
 */
private val fShaderCode =
    "#extension GL_OES_EGL_image_external : require\n" +
        "            \n" +
        "            precision mediump float;\n" +
        "\n" +
        "            uniform sampler2D uTexture;\n" +
        "            varying vec2 vTextureCoord;\n" +
        "            \n" +
        "            void main() {\n" +
        "                gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
        "//                vec4 backgroundColor = vec4(vTextureCoord.x, vTextureCoord.x, vTextureCoord.x, 1.0);\n" +
        "//                gl_FragColor = backgroundColor;\n" +
        "//                gl_FragColor = gl_FragColor.a * gl_FragColor + backgroundColor * (1.0 - gl_FragColor.a);\n" +
        "            }            \n" +
        "        "

/**
 * Same as the 2D shader, but reads through samplerExternalOES, so the bound texture must use the
 * external OES target.
 */
private val fOESShaderCode =
    "#extension GL_OES_EGL_image_external : require\n" +
        "            \n" +
        "            precision mediump float;\n" +
        "\n" +
        "            uniform samplerExternalOES uTexture;\n" +
        "            varying vec2 vTextureCoord;\n" +
        "            \n" +
        "            void main() {\n" +
        "                gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
        "//                vec4 backgroundColor = vec4(vTextureCoord.x, vTextureCoord.x, vTextureCoord.x, 1.0);\n" +
        "//                gl_FragColor = backgroundColor;\n" +
        "//                gl_FragColor = gl_FragColor.a * gl_FragColor + backgroundColor * (1.0 - gl_FragColor.a);\n" +
        "            }            \n" +
        "        "

open class WCDTexturedSurface : WCDSurface {
    enum class TextureType {
        SAMPLER2D,
        OESTEXTURE,
    }

    protected val mTexture: OESTexture = OESTexture()
    protected var mTextureType: TextureType

    constructor() : super(vShaderCode, fShaderCode) {
        mTextureType = TextureType.SAMPLER2D
        mTexture.init()
    }

    /**
     * Any type other than SAMPLER2D gets the external-OES fragment shader.
     */
    constructor(textureType: TextureType) : super(
        vShaderCode,
        if (textureType == TextureType.SAMPLER2D) fShaderCode else fOESShaderCode,
    ) {
        mTextureType = textureType
        mTexture.init()
    }

    fun loadTexture(
        context: Context,
        id: Int,
    ) {
        val options = BitmapFactory.Options()
        // Turning off inScaled keeps the bitmap at its stored pixel size instead of scaling it for
        // screen density.
        options.inScaled = false
        val bitmap = BitmapFactory.decodeResource(context.resources, id, options)
        println("DEBUG_: generate watermark texture")

        mTexture.init(bitmap)
    }

    override fun draw(transformMatrix: FloatArray) {
        // Runs first because glUniform calls below apply to whichever program is current.
        preDraw()
        // Set uniform for bounds
        GLES20.glUniform4fv(
            GLES20.glGetUniformLocation(mProgram, "uBounds"),
            1,
            Vector4(mVertexCoords[3], mVertexCoords[4], mVertexCoords[9], mVertexCoords[10]).toArray(),
            0,
        )

        val uTextureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture")
        // The texture goes on unit 0, and the uniform set below points the sampler at that same
        // unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // The bind target must match the sampler type chosen in the constructor.
        if (mTextureType == TextureType.SAMPLER2D) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture.getTextureId())
        } else {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture.getTextureId())
        }
        GLES20.glUniform1i(uTextureHandle, 0)
        drawShape(transformMatrix)
    }
}
