/*
 * Draws an OpenGL ES preview of the camera feed, combined with a green-screen overlay and a
 * watermark, and can also record the same picture to an MP4 file through a MediaCodec-based
 * encoder. One EglCore owns the context that both the on-screen WindowSurface and, while
 * recording, the encoder's input WindowSurface use. Each doFrame draws to the screen, and while
 * recording renderVideo draws the frame again into a viewport on the encoder surface. The expected
 * order is setSurface, then surfaceCreated (which builds the camera, watermark and green-screen
 * surfaces and fires the ready callback), then loadOverlay and startRecording. stopRecording acts
 * only once, whether the caller invokes it or the green-screen surface reports it has finished,
 * and it hands the exported video and thumbnail paths to the render-finish callback.
 */
package dance.vibz.android.WCDRenderer

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.HandlerThread
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.SurfaceHolder

import com.android.grafika.TextureMovieEncoder2
import com.android.grafika.VideoEncoderCore
import com.android.grafika.gles.EglCore
import com.android.grafika.gles.WindowSurface
import com.facebook.react.bridge.Callback

import dance.vibz.android.Orientation

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class WCDVideoPlayer(context: Context) : Thread() {

    private val mContext = context
    private var mSurfaceHolder: SurfaceHolder? = null
    private var mSurfaceWidth: Int = 0
    private var mSurfaceHeight: Int = 0

    private lateinit var mCameraSurface : WCDCameraSurface
    private lateinit var mWatermarkSurface: WCDTexturedSurface
    private lateinit var mWindowSurface: WindowSurface

    private lateinit var mGreenScreenSurface: WCDGreenScreenSurface

    private lateinit var mVideoEncoder: TextureMovieEncoder2
    private lateinit var mInputWindowSurface: WindowSurface

    /**
     * Created with FLAG_RECORDABLE so that the same EGL context can draw both to the screen and to
     * the encoder's input surface created in startEncoder.
     */
    private val mEglCore : EglCore

    /**
     * Set only by startEncoder and cleared by finish; doFrame checks it to decide whether to also
     * render into the encoder.
     */
    private var mRecording = false
    private var isReady = false
    /**
     * Guard that makes stopRecording act once per startRecording, because both the green-screen
     * finish callback and the caller can trigger it.
     */
    private var isStopped = false

    /**
     * Holds projectionMatrix times viewMatrix and is rebuilt in every draw; surfaces receive
     * copies of it, never this array.
     */
    private val vPMatrix = FloatArray(16)

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    private val mWorkingOutputFile : File
    private val mOutputFile : File
    /**
     * The encoder viewport that startEncoder computes and renderVideo applies before drawing each
     * recorded frame.
     */
    private val mVideoRect: Rect

    private var onRenderFinishCallback: Callback? = null

    /**
     * Stored by loadOverlay and read only when startEncoder builds the TextureMovieEncoder2, so an
     * overlay loaded after recording starts is not passed to the current encoder.
     */
    private var mOverlayUrl: String = ""

    val handler: VideoPlayerHandler

    init {
        // start thread
        // create handler

        val handlerThread = HandlerThread("MyHandlerThread")
        handlerThread.start()
        val looper = handlerThread.looper
        // The handler is bound to the looper of the separate HandlerThread, so its messages run
        // there and not on this Thread.
        this.handler = VideoPlayerHandler(this, looper)

        mEglCore = EglCore(null, EglCore.FLAG_RECORDABLE or EglCore.FLAG_TRY_GLES3)
        mVideoRect = Rect()
        // The encoder core writes here first; the timestamped mOutputFile is the path reported to
        // callers.
        mWorkingOutputFile = File(mContext.filesDir.absolutePath, "vibz_tmp.mp4")

        val projectName = "Vibz"
        val outputDir = File(mContext.filesDir.absolutePath, projectName)
        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }

        val timestamp = System.currentTimeMillis()
        // The name is fixed when the object is built, so every recording made by one player
        // instance targets the same output path.
        mOutputFile = File(outputDir,  "vibz_" + timestamp +".mp4")

        println("DEBUG_ output: " + mOutputFile )

    }

    /**
     * Only prepares and runs a looper on this thread; nothing shown here binds a handler to it.
     */
    override fun run() {
        println("DEBUG_ run videoplayer")
        Looper.prepare()
        Looper.loop()
    }

    fun setOnVideoReadyCallback(callback: Callback) {
        onRenderFinishCallback = callback
    }

    fun startRecording(withGreenScreen: Boolean, shouldRecord: Boolean, callback: Callback) {

        println("DEBUG_START start recording main thread : " +(Looper.myLooper() == Looper.getMainLooper()))
        // Resets the once-only guards so that a player can record again after an earlier stop.
        isFinished = false
        isStopped = false
        onRecordFinishCallback = callback
        mEnableGreenScreen = withGreenScreen
        // When the green-screen surface reports it has finished, stopping is triggered
        // automatically; isStopped prevents a double export if the caller also stops.
        mGreenScreenSurface.onFinish(Callback {
            println("DEBUG_STOP call stop recording callback: " + onRecordFinishCallback + " " + onRenderFinishCallback)
            stopRecording()
        })

        mGreenScreenSurface.start()

        // With shouldRecord false the overlay plays in the preview only and mRecording stays
        // false, so doFrame never calls renderVideo.
        if(shouldRecord) {
            startEncoder()
        }
    }

    /**
     * The callback runs only when an encoder was active; if nothing was being recorded it is never
     * invoked, so stopRecording then reports no export.
     */
    fun finish(callback: () -> Unit) {
        println("DEBUG_ set playing to false")
        println("DEBUG_STOP finish")
        mGreenScreenSurface.stop()
        isFinished = true

        if(mRecording) {
            mRecording = false
            mVideoEncoder.stopRecording {
                callback()
            }
            // The input surface is released right after the stop request and not inside the
            // callback.
            mInputWindowSurface.release()
        }
    }

    fun extractThumbnail():String {

        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(mOutputFile.absolutePath)
        // Asks for the sync frame closest to the 5 second mark of the exported file, which must
        // already be complete when this runs.
        val frameTimeUs = 5_000_000L
        val frame =
            retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        retriever.release()

        // The thumbnail always goes to the same file name, so each extraction overwrites the one
        // before.
        val pathToSave = File(mContext.filesDir.absolutePath, "vibz_thumbnail.jpg").absolutePath
        try {
            FileOutputStream(pathToSave).use { out ->
                frame!!.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    out
                )
            }
        } catch (e: IOException) {
            // A write failure is only printed, and the path is still returned to the caller.
            e.printStackTrace()
        }

        return pathToSave
    }

    /**
     * Stops recording once, then exports the video and its thumbnail
     */
    fun stopRecording() {
        if(isStopped) {
            return;
        }
        println("DEBUG_STOP stop recording main thread : " +(Looper.myLooper() == Looper.getMainLooper()))
        isStopped = true
        println("DEBUG_STOP stop Recording: " + onRecordFinishCallback + " " + onRenderFinishCallback)
        // The record-finish callback fires at once, before the encoder has finished writing; the
        // export paths come later through onRenderFinishCallback.
        onRecordFinishCallback?.invoke()

        this.finish {

            println("DEBUG_STOP stop recording: video exported to: " + mOutputFile)

            val pathToSave = this.extractThumbnail()

            onRenderFinishCallback?.invoke(mOutputFile.absolutePath, pathToSave)
        }
    }

    /**
     * Finishes without any export callback
     */
    fun cancel() {
        finish {

        }
    }

    private fun startEncoder() {
        // We need to calculate the aspect ratio of our output video
        // we calculate the scale factor that brings the smaller side to our target
        // then calculate the other side based on that factor

        println("DEBUG_START starting to record main thread : " +(Looper.myLooper() == Looper.getMainLooper()))
        // The shorter side of the output is scaled to 1080 and the longer side follows from the
        // same factor. For example, a portrait 720x1281 window gives factor 1.5, an output of
        // 1080x1921, aspect ratio 1.7791667, a viewport of 1079x1921 and offsets of 0, so
        // mVideoRect becomes (0,0,1079,1921).
        val targetWidth = 1080
        var targetHeight = 1080

        var windowSurfaceWidth = mWindowSurface.width
        var windowSurfaceHeight = mWindowSurface.height

        var convertedWindowSurfaceWidth: Int
        var convertedWindowSurfaceHeight: Int

        //Swap the sides when not in portrait (so we can always compare width with width and height with height)
        if(mCurrentOrientation == Orientation.OrientationType.PORTRAIT) {
            convertedWindowSurfaceWidth = windowSurfaceWidth
            convertedWindowSurfaceHeight = windowSurfaceHeight
        } else {
            convertedWindowSurfaceWidth = windowSurfaceHeight
            convertedWindowSurfaceHeight = windowSurfaceWidth
        }

        // Picks the shorter of the two sides, which after the swap is the one the scale factor
        // maps to 1080.
        val minConvertedWindowSurface = if(convertedWindowSurfaceWidth > convertedWindowSurfaceHeight) convertedWindowSurfaceHeight else convertedWindowSurfaceWidth
        val scaleFactor = targetWidth.toFloat() / minConvertedWindowSurface.toFloat()

        var outputWidth = targetWidth
        if(convertedWindowSurfaceWidth > convertedWindowSurfaceHeight) {
            outputWidth =  (convertedWindowSurfaceWidth * scaleFactor).toInt()
        }

        if(convertedWindowSurfaceWidth <= convertedWindowSurfaceHeight) {
            targetHeight =  (convertedWindowSurfaceHeight * scaleFactor).toInt()
        }

        println("sizes:")

        println("DEBUG_ VIDEO size: " + outputWidth + " " + targetHeight)
        println("DEBUG_ VIDEO windowSize size: " + convertedWindowSurfaceWidth + " " + convertedWindowSurfaceHeight)
        // Height over width of the window, both after the swap.
        val outputAspectRatio = convertedWindowSurfaceHeight.toFloat() / convertedWindowSurfaceWidth
        // Fit the window aspect ratio inside the output size

        // window size aspect ratio
        val windowTargetWidth: Int
        val windowTargetHeight: Int

        // Letterboxes the window shape inside the output: width is fitted when the output is
        // taller than the scaled window, height otherwise. Since both output sides are scaled by
        // the same factor, the two usually differ only by truncation.
        if(targetHeight.toFloat() > outputWidth * outputAspectRatio) {
            windowTargetWidth = outputWidth
            windowTargetHeight = (windowTargetWidth * outputAspectRatio).toInt()
        } else {
            windowTargetHeight = targetHeight
            windowTargetWidth = (windowTargetHeight / outputAspectRatio).toInt()
        }

        println("DEBUG_ VIDEO out: " + windowTargetWidth + " " + windowTargetHeight)


        // Integer halving centres the viewport; an odd leftover pixel goes to the right or bottom
        // edge.
        val offx: Int = (outputWidth - windowTargetWidth) / 2
        val offy: Int = (targetHeight - windowTargetHeight) / 2

        println("DEBUG_ VIDEO off: " + offx + " " + offy)
        // This is the final output viewport
        mVideoRect.set(offx, offy, windowTargetWidth + offx, windowTargetHeight + offy)
        println("DEBUG_ VIDEO rect: " + mVideoRect)

        val videoEncoder =
            try {
                // The third argument is the bit rate, 3 Mbit/s. Any IOException is rethrown
                // unchecked, so a failure to create the encoder propagates out of startRecording.
                VideoEncoderCore(outputWidth, targetHeight, 3000000,
                    mWorkingOutputFile)
            } catch (ioe: IOException) {
                throw RuntimeException(ioe)
            }
        // Built on the shared EglCore, so renderVideo can switch between this surface and the
        // window surface without changing context.
        mInputWindowSurface = WindowSurface(mEglCore, videoEncoder.inputSurface, true)

        mVideoEncoder =
            TextureMovieEncoder2(videoEncoder, mOverlayUrl,
                mWorkingOutputFile, mOutputFile)
        mRecording = true
    }

    fun setSurface(surfaceHolder: SurfaceHolder, width: Int, height: Int) {

        // The display metrics are read only for the log line below; rendering uses the width and
        // height passed in.
        val metrics: DisplayMetrics = mContext.resources.displayMetrics
        val screenHeight: Int = metrics.heightPixels
        val screenWidth: Int = metrics.widthPixels

        println("DEBUG_ set new surface: " + surfaceHolder +" " + surfaceHolder.surface + " " + width  + " " +height + " || " + screenHeight + " " + screenWidth )

        mSurfaceHolder = surfaceHolder
        mSurfaceWidth = width
        mSurfaceHeight = height

    }

    /**
     * Needs setSurface to have run first, otherwise the holder dereference throws. It leaves the
     * new window surface current, which later GL calls rely on.
     */
    fun initWindowSurface() {
        //recreate windowSurface
        if(::mWindowSurface.isInitialized) {
            mWindowSurface.release()
        }

        val surface = mSurfaceHolder!!.surface
        mWindowSurface = WindowSurface(mEglCore, surface, true)
        mWindowSurface.makeCurrent()
    }

    fun initGLSettings() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST) //disable depth test
        GLES20.glDisable(GLES20.GL_CULL_FACE) //disable back face culling
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA) //Enable alpha
        GLES20.glEnable(GLES20.GL_BLEND); //Enable alpha
        // Needs a nonzero mSurfaceHeight; the ratio below divides by it.
        GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight)

        val ratio = mSurfaceWidth.toFloat() / mSurfaceHeight
        // Left is ratio and right is -ratio, which flips x; draw's view from z = -3 toward the
        // origin flips x again. With near at 3 the visible area at z = 0 spans y from -1 to 1 and
        // x from -ratio to ratio, which is why x positions are multiplied by the aspect ratio
        // elsewhere.
        Matrix.frustumM(projectionMatrix, 0, ratio, -ratio, -1f, 1f, 3f, 7f)
    }

    private var mGreenScreenPosX = 0f
    private var mGreenScreenPosY = 0f
    private var mGreenScreenScale = 1f
    private var mEnableGreenScreen = true

    /**
     * Values are only stored here and take effect on the next updateTranforms. For example x =
     * 0.4444 becomes 0.8888, which later becomes 0.8888 × aspectRatio in world x.
     */
    fun setGreenscreenTransform(x: Float, y: Float, scale: Float) {
        println("DEBUG_ setGreenscreenTransform in VideoPlayer " + x + " " + y + " " + scale)
        val scaleFactor = 2f //to translate from android coordinates to XYZ coordinates
        mGreenScreenPosX = x * scaleFactor
        mGreenScreenPosY = y * scaleFactor
        mGreenScreenScale = scale
    }

    private var mCurrentOrientation : Orientation.OrientationType = Orientation.OrientationType.PORTRAIT
    fun changeOrientation(orientation: Orientation.OrientationType) {

        mCurrentOrientation = orientation

        println("DEBUG_ change orientation " + orientation)

        if(mCurrentOrientation == Orientation.OrientationType.PORTRAIT) {

            // Before surfaceCreated has built the camera surface, the back-camera offset is used.
            if(::mCameraSurface.isInitialized && mCameraSurface.getCurrentCamera() == 0) {
                setGreenscreenTransform(0.4444f, 0f, 0.7f) //front cam
            } else {
                setGreenscreenTransform(-0.4444f, 0f, 0.7f) //back cam
            }

        } else {
            // In landscape the overlay is centred and its scale is the surface width divided by
            // its height.
            setGreenscreenTransform(0f, 0f, getWidth().toFloat() / getHeight().toFloat())
        }

    }

    /**
     * Recomputes every transform from the stored fields, so it can be called again to undo a
     * mirrored pass. mirrorValue also negates the green-screen x position when mirroring.
     */
    fun updateTranforms(shouldMirror: Boolean = false) {



        println("DEBUG_ updateTranforms")
        val aspectRatio = mSurfaceWidth.toFloat() / mSurfaceHeight
        val isFrontCamera = mCameraSurface.getCurrentCamera() == 0
        val scale = mGreenScreenScale
        val mirrorValue = if(shouldMirror) -1f else 1f



        // The camera surface is resized on every call, which means each draw does so twice.
        mGreenScreenSurface.changeOrientation(mCurrentOrientation)
        mCameraSurface.updateSurface(mSurfaceWidth, mSurfaceHeight)

        if(mCurrentOrientation == Orientation.OrientationType.PORTRAIT) {
            mGreenScreenSurface.setRotation(Vector3(0f, 0f, 0f))
            // The green-screen x offset is scaled by the aspect ratio, so the stored value is a
            // fraction of the half-width.
            mGreenScreenSurface.setPosition(Vector3(mGreenScreenPosX * aspectRatio * mirrorValue, mGreenScreenPosY, 0f))
            mGreenScreenSurface.setScale(Vector3(scale, scale, scale))

            //Update mark
            mWatermarkSurface.setRotation(Vector3(0f, 0f, 0f))
            mWatermarkSurface.setScale(Vector3(0.19f, 0.1f, 0.1f))
            mWatermarkSurface.setPosition(Vector3(0f, -0.85f, 0f))

            // mirrorX is applied after scale and position have been set, and a front camera
            // together with shouldMirror calls it twice.
            if(isFrontCamera) mGreenScreenSurface.mirrorX()
            if(shouldMirror) {
                println("DEBUG_MIRROR: in mirror")
                mGreenScreenSurface.mirrorX()
                mCameraSurface.mirrorX()
            }
        } else {
            // LANDSCAPE_LEFT rotates the overlay by -90 degrees and the other landscape values by
            // +90 degrees.
            val rotation = if(mCurrentOrientation == Orientation.OrientationType.LANDSCAPE_LEFT) -90f else 90f
            mGreenScreenSurface.setRotation(Vector3(0f, 0f, rotation))
            mGreenScreenSurface.setPosition(Vector3(mGreenScreenPosX * aspectRatio * mirrorValue, mGreenScreenPosY, 0f))
            mGreenScreenSurface.setScale(Vector3(scale, scale, scale))

            //update mark
            val xRotationMultiplier = if(mCurrentOrientation == Orientation.OrientationType.LANDSCAPE_LEFT) -1 else 1

            mWatermarkSurface.setRotation(Vector3(0f, 0f, rotation))
            mWatermarkSurface.setScale(Vector3(0.075f, 0.1425f, 0.1f))
            // Places the rotated watermark at 85% of the half-width, on the side that matches the
            // rotation direction.
            mWatermarkSurface.setPosition(Vector3(xRotationMultiplier * 0.85f * aspectRatio, 0f, 0f))

            // In landscape the mirroring uses mirrorY instead of mirrorX.
            if(isFrontCamera) mGreenScreenSurface.mirrorY()

            if(shouldMirror) {
                println("DEBUG_MIRROR: in mirror")
                mGreenScreenSurface.mirrorY()
                mCameraSurface.mirrorY()
            }
        }
    }

    /**
     * Requires surfaceCreated to have run, because the camera and green-screen surfaces are
     * lateinit.
     */
    fun surfaceChanged() {
        initGLSettings()
        mCameraSurface.updateSurface(mSurfaceWidth, mSurfaceHeight)
        updateTranforms()

    }

    fun surfaceCreated() {

        println("DEBUG_ surface created inside videoplayer")

        // The window surface must be current before GL state is set and before the surfaces below
        // create their GL resources, such as the watermark texture.
        initWindowSurface()
        initGLSettings()

        println("DEBUG_: init CameraSurface")
        mCameraSurface = WCDCameraSurface(mContext, this)

        println("DEBUG_: init Textured Surface")
        mWatermarkSurface = WCDTexturedSurface()
        mWatermarkSurface.loadTexture(mContext, dance.vibz.android.R.raw.watermark)
        mWatermarkSurface.setScale(Vector3(0.19f, 0.1f, 0.1f))
        mWatermarkSurface.setPosition(Vector3(0f, -0.85f, 0f))

        println("DEBUG_ init Green Screen Surface")
        mGreenScreenSurface = WCDGreenScreenSurface(mContext)
        mGreenScreenSurface.setScale(Vector3(1.0f, 1.0f, 1.0f))
        // From here onReady calls run at once; a callback stored earlier is fired once and then
        // cleared.
        isReady = true

        println("DEBUG_ onReadyCallback in Video Player: " +onReadyCallback)
        onReadyCallback?.invoke()
        onReadyCallback = null
    }

    fun surfaceDestroyed() {
        println("DEBUG_STOP surfaceDestroyed")
        println("DEBUG_STOP surfaceDestroyed main thread : " +(Looper.myLooper() == Looper.getMainLooper()))
        // mWindowSurface is released but still assigned, so doFrame also checks the surface's own
        // isInitialized flag.
        mGreenScreenSurface.release()
        mCameraSurface.release()
        mWindowSurface.release()
    }

    private var onRecordFinishCallback: Callback? = null

    /**
     * The timestamp is only passed on to renderVideo, where it is logged; encoded frames take
     * their time from the green-screen surface.
     */
    fun doFrame(timestamp: Long) {
        println("DEBUG_DOFRAME doFrame main thread : " +(Looper.myLooper() == Looper.getMainLooper()))
        if(!::mWindowSurface.isInitialized || !mWindowSurface.isInitialized) {
            return;
        }

        // The preview is never mirrored, and it shows the watermark only when the device
        // configuration is not portrait.
        draw(false, mContext.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT, false)
        val result = mWindowSurface.swapBuffers()
        // A failed swap is only logged, and recording still goes ahead for this frame.
        if(!result) {
            println("DEBUG_ swapBuffer failed")

        }

        if(!mRecording) {
            return
        }

        renderVideo(timestamp)
    }

    private var onReadyCallback: Callback? = null

    /**
     * Rebuilds the view-projection, then draws the camera and the optional green screen with the
     * shouldMirror transforms. It resets the transforms to unmirrored before drawing the
     * watermark, so the watermark is never mirrored.
     */
    private fun draw(shouldMirror: Boolean = false, withWatermark: Boolean = true, inRender: Boolean = false) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Set the camera position (View matrix)
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, -3f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)

        // Calculate the projection and view transformation
        Matrix.multiplyMM(vPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)

        updateTranforms(shouldMirror)

        // A copy, so the rotation and scale applied when recording in landscape leave vPMatrix
        // untouched.
        val mvpMatrix = vPMatrix.copyOf()

        if(inRender && mCurrentOrientation != Orientation.OrientationType.PORTRAIT) {
            // The recording turns the landscape frame back by the opposite angle to the overlay's
            // rotation, then stretches x by 2 and y by width over height to keep the video's
            // proportions.
            val rotation = if(mCurrentOrientation == Orientation.OrientationType.LANDSCAPE_LEFT) 90f else -90f
            Matrix.rotateM(mvpMatrix, 0, rotation, 0f, 0f, 1f)
            Matrix.scaleM(mvpMatrix, 0, 2f, getWidth().toFloat() / getHeight().toFloat(), 1f) //scale to keep the video ratio
        }

        // Each surface gets a fresh copy, so one draw cannot change the matrix passed to the next.
        mCameraSurface.draw(mvpMatrix.copyOf())

        if(mEnableGreenScreen) {
            mGreenScreenSurface.draw(mvpMatrix.copyOf())
        }


        updateTranforms()

        if(withWatermark) {
            mWatermarkSurface.draw(mvpMatrix.copyOf())
        }

    }

    private var isFinished  = false
    private fun renderVideo(t: Long) {


        // Tells the encoder a frame is about to be drawn, before anything is drawn to its surface.
        mVideoEncoder.frameAvailableSoon()

        // Switch to the encoder's Surface for our single draw call
        mInputWindowSurface.makeCurrent()
        // GLES clamps clear colours to [0,1], so this is opaque red. glClear ignores the viewport,
        // so the whole encoder surface is cleared.
        GLES20.glClearColor(255f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Limits drawing to the letterboxed rectangle that startEncoder computed in output pixels.
        GLES20.glViewport(mVideoRect.left, mVideoRect.top, mVideoRect.width(), mVideoRect.height())


        // Recordings are mirrored only when camera index 1 is active; a watermark is always drawn,
        // and the landscape rotation is applied.
        draw(mCameraSurface.getCurrentCamera() == 1, true, true)

        // Frames are stamped with the green screen media time
        val timestamp: Long = mGreenScreenSurface.getTimestamp()
        Log.d("ENCODER_DEBUG", "Render to surface at time: " + t + " t: " + timestamp)

        mInputWindowSurface.setPresentationTime(timestamp)
        mInputWindowSurface.swapBuffers()

        // Switch back to the main surface
        val windowSurfaceWidth = mWindowSurface.width
        val windowSurfaceHeight = mWindowSurface.height
        GLES20.glViewport(0, 0, windowSurfaceWidth, windowSurfaceHeight)
        mWindowSurface.makeCurrent()
    }

    /**
     * Needs surfaceCreated to have run. The callback goes straight to the green-screen surface's
     * loader.
     */
    fun loadOverlay(url: String, callback: Callback) {
        mOverlayUrl = url
        println("DEBUG_ load overlay in videoplayer")
        mGreenScreenSurface.loadMedia(url, callback)
    }

    /**
     * Only one pending callback is kept, so a second call before the surface is ready replaces the
     * first.
     */
    fun onReady(callback: Callback) {
        if(isReady) {
            callback.invoke()
        } else {
            onReadyCallback = callback
        }
    }

    fun getWidth(): Int {
        return mSurfaceWidth
    }
    fun getHeight(): Int {
        return mSurfaceHeight
    }

    /**
     * The green-screen offset depends on which camera is active, so the orientation transform is
     * re-applied after switching.
     */
    fun switchCamera() {

        mCameraSurface.switchCamera()
        changeOrientation(mCurrentOrientation)
        updateTranforms()
    }

    /**
     * Releases only the camera surface; the window surface, green screen and encoder are left as
     * they are.
     */
    fun release() {
        mCameraSurface.release()
        isFinished = true
    }

}
