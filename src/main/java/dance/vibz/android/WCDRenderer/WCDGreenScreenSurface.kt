/*
 * Plays a video through MediaPlayer into an OES texture and draws it with a shader that makes
 * strongly green pixels transparent. Construction initializes the texture. loadMedia puts a
 * SurfaceTexture on that texture, hands the player a Surface for it and prepares the source in the
 * background; the prepared listener marks the surface ready and calls the caller's callback. After
 * start, each frame is taken in onFrameAvailable, which also enables draw. Completion, stop and
 * release set playerFinished, which ends both frame handling and drawing.
 */
package dance.vibz.android.WCDRenderer

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.Surface
import com.facebook.react.bridge.Callback
import dance.vibz.android.Orientation
import dance.vibz.android.old.OESTexture
import dance.vibz.android.old.doAsync

/**
 * Alpha is cubed in every case. Example: (0.2, 0.8, 0.2) gives gDelta 0.6 and alpha 0; (0.4, 0.6,
 * 0.4) gives gDelta 0.2, smoothstep 0.896, alpha 0.104 and, cubed, 0.0011.
 */
private val fShaderCode =
    "#extension GL_OES_EGL_image_external : require\n" +
        "            \n" +
        "            precision mediump float;\n" +
        "\n" +
        "            uniform samplerExternalOES uTexture;\n" +
        "            varying vec2 vTextureCoord;\n" +
        "            \n" +
        "            vec4 greenscreen(vec4 s) {\n" +
        "                vec4 tempColor = s;\n" +
        "\n" +
        "                // Calculate the average intensity of the texel's red and blue components\n" +
        "                float rbAverage = tempColor[0] * 0.5 + tempColor[2] * 0.5;\n" +
        "\n" +
        "                // Calculate the difference between the green element intensity and the\n" +
        "                // average of red and blue intensities\n" +
        "                float gDelta = tempColor[1] - rbAverage;\n" +
        "                if (gDelta >= 0.15) {\n" +
        "                    // If the green intensity is greater than the average of red and blue\n" +
        "                    // intensities, calculate a transparency value in the range 0.0 to 1.0\n" +
        "                    // based on how much more intense the green element is\n" +
        "                    tempColor[3] = 1.0 - smoothstep(0.0, 0.25, gDelta);\n" +
        "                }\n" +
        "\n" +
        "                // Use the cube of the transparency value. That way, a fragment that\n" +
        "                // is partially translucent becomes even more translucent. This sharpens\n" +
        "                // the final result by avoiding almost but not quite opaque fragments that\n" +
        "                // tend to form halos at color boundaries.\n" +
        "                tempColor[3] = tempColor[3] * tempColor[3] * tempColor[3];\n" +
        "                return tempColor;\n" +
        "            }\n" +
        "            \n" +
        "            void main() {\n" +
        "                gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
        "                gl_FragColor = greenscreen(gl_FragColor);\n" +
        "//                vec4 backgroundColor = vec4(0, 0, 0, 1.0);\n" +
        "//                gl_FragColor = backgroundColor;\n" +
        "//                gl_FragColor = gl_FragColor.a * gl_FragColor + backgroundColor * (1.0 - gl_FragColor.a);\n" +
        "            }            \n" +
        "        "

class WCDGreenScreenSurface(context: Context): WCDSurface(vShaderCode, fShaderCode), SurfaceTexture.OnFrameAvailableListener   {
    private lateinit var mp : MediaPlayer
    private val mContext: Context = context

    private var mSurfaceTexture: SurfaceTexture? = null
    private val mTexture = OESTexture()
    private var mNewFrameAvailable = false
    private var isReady = false
    private var playerReady = false
    private var playerFinished = false

    private var onFinishCallback: Callback? = null

    private var mOrientation : Orientation.OrientationType = Orientation.OrientationType.PORTRAIT

    /**
     * Milliseconds times 1,000,000 give nanoseconds, so 1500 ms returns 1,500,000,000. Before
     * loadMedia it returns 0 without touching mp.
     */
    fun getTimestamp(): Long {
        if( mSurfaceTexture == null ) {
            return 0
        }
        val timestamp = mp.currentPosition.toLong()
        return timestamp * 1000000
    }

    /**
     * Frames after playback finished are dropped. The first accepted frame sets playerReady, which
     * draw requires. Unlike the camera surface, the texture is updated here, under the lock on
     * this.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        println("DEBUG_FRAME_new frame available")
        if( playerFinished ) {
            println("DEBUG_FRAME player finsihed but got new frame")
            return
        }
        mp.currentPosition
        mNewFrameAvailable = true
        if( !playerReady ) println("DEBUG_FRAME got first frame")
        playerReady = true
        synchronized(this) {
            mSurfaceTexture?.updateTexImage()
        }
    }

    /**
     * Multiplies the current scale by width over height, on x in portrait and on y otherwise;
     * 1920x1080 on (1, 1, 1) in portrait gives (1.7778, 1, 1). It waits for a prepared player with
     * nonzero dimensions, which also avoids dividing by zero.
     */
    private fun updateScaleWithAspectRatio() {
        if( !isReady || mp.videoHeight == 0 || mp.videoWidth == 0) {
            return
        }

        val aspectRatio = mp.videoWidth.toFloat()/mp.videoHeight.toFloat()
        val newScale = mScale
        if( mOrientation == Orientation.OrientationType.PORTRAIT ) {
            newScale.x *= aspectRatio
        }
        else {
            newScale.y *= aspectRatio
        }
        super.setScale(newScale)
    }

    /**
     * The base scale is stored first and the ratio is applied once on top of it, so repeated calls
     * do not compound.
     */
    override fun setScale(scale: Vector3) {
        super.setScale(scale)
        updateScaleWithAspectRatio()
    }

    /**
     * Only stores the value; the scale follows at the next setScale.
     */
    fun changeOrientation(orientation: Orientation.OrientationType) {
        mOrientation = orientation
    }

    /**
     * Nothing is drawn before the first frame or after finishing. The sampler is set to 0 to match
     * texture unit 0, where the OES texture is bound. uBounds takes elements 3, 4, 9 and 10 of
     * mVertexCoords.
     */
    override fun draw(transformMatrix: FloatArray) {
        if( !playerReady ) {
            return
        }

        if( playerFinished ) {
            return
        }

        mNewFrameAvailable = false
        preDraw()
        val boundsHandle = GLES20.glGetUniformLocation(mProgram, "uBounds")
        val bounds = Vector4(mVertexCoords[3], mVertexCoords[4], mVertexCoords[9], mVertexCoords[10])
        GLES20.glUniform4fv(boundsHandle, 1, bounds.toArray(), 0)
        val textureHandle = GLES20.glGetUniformLocation(mProgram, "uTexture")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture.textureId)
        GLES20.glUniform1i(textureHandle, 0)
        drawShape(transformMatrix)
    }

    private fun setupTexture() {
        println("DEBUG_FRAME init greenscreen texture")
        mTexture.init()
        println("DEBUG_FRAME texture init done")
    }

    /**
     * Does nothing once a video is prepared. The new SurfaceTexture is registered before the old
     * one is released, and the player is bound to it before the source is set.
     */
    fun loadMedia(url: String, callback: Callback) {
        println("DEBUG_ load Media")
        if(isReady) return
        println("DEBUG_FRAME 0")
        mp = MediaPlayer()
        println("DEBUG_FRAME 1")
        val tmp = mSurfaceTexture
        mSurfaceTexture = SurfaceTexture(mTexture.textureId)
        println("DEBUG_FRAME 2")
        mSurfaceTexture?.setOnFrameAvailableListener(this)
        println("DEBUG_FRAME 3")
        tmp?.release()
        println("DEBUG_FRAME 4")
        val surface = Surface(mSurfaceTexture)
        mp.setSurface(surface)
        // The player keeps its own reference to the surface.
        surface.release()
        println("DEBUG_FRAME 5")

        // setDataSource and the blocking prepare run in the doAsync block, with all listeners
        // registered before prepare.
        doAsync {
            try {
                println("DEBUG_FRAME set data source")
                mp.setDataSource(url)
                mp.setOnCompletionListener {
                    println("DEBUG_FRAME overlay completion")
                    playerFinished = true
                    onFinishCallback?.invoke()
                }
                // Returning true marks the error as handled, so MediaPlayer does not then call the
                // completion listener.
                mp.setOnErrorListener { _, what, extra ->
                    println("DEBUG_FRAME error media player: $what $extra")
                    true
                }
                mp.setOnPreparedListener {
                    println("DEBUG_FRAME on prepared callback")
                    isReady = true
                    updateScaleWithAspectRatio()
                    println("DEBUG_FRAME overlay ready")
                    callback.invoke()
                }
                mp.setOnInfoListener { _, what, extra ->
                    println("DEBUG_FRAME on info listener: $what $extra")
                    true
                }
                println("DEBUG_FRAME prepare")
                mp.prepare()
                println("DEBUG_FRAME overlay ready with url: $url")
            } catch (e : Exception) {
                println("DEBUG_FRAME error while loading overlay: " + e.localizedMessage)
                mp.release()
            }
        }.execute()
    }

    /**
     * Clearing playerFinished lets frames and drawing resume. mp must already be prepared.
     */
    fun start() {
        println("DEBUG_FRAME start")
        playerFinished = false
        mp.start()
    }

    /**
     * Runs only on a prepared, unfinished player. Clearing the flags stops draw and lets loadMedia
     * run again.
     */
    fun stop() {
        if( playerFinished || !isReady ) return
        println("DEBUG_FRAME stop greenscreen")
        playerFinished = true
        isReady = false
        playerReady = false
        mp.stop()
        mp.reset()
        mp.release()
    }

    fun onFinish(callback: Callback) {
        onFinishCallback = callback
    }

    fun release() {
        println("DEBUG_STOP release greenscreen")
        playerFinished = true
        // mp is lateinit and assigned only in loadMedia, so this check guards release.
        if( this::mp.isInitialized) {
            mp.release()
        }
        mSurfaceTexture?.release()
        isReady = false
        playerReady = false
    }

    /**
     * The property initializers above run first, so mTexture exists here, before any loadMedia.
     */
    init {
        setupTexture()
    }
}
