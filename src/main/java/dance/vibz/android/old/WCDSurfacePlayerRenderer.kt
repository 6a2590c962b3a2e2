/*
 * Renders a camera preview blended with a downloaded overlay video and a watermark to an on-screen
 * surface using OpenGL ES. While the overlay plays, it also draws each frame into a 1280x720
 * encoder surface. Callers post work through RenderHandler: surface-created sets up EGL, the
 * textures, the shader and the front camera, then fires the ready callback; load-overlay downloads
 * the video and prepares the MediaPlayer; play starts the encoder and the player. SurfaceTexture
 * callbacks raise new-frame flags that doFrame consumes, and the first overlay frame turns on
 * playing, which in turn turns on encoding. When the overlay completes, finish stops the encoder
 * and the export callback receives the output path.
 */
package dance.vibz.android.old

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaPlayer
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import com.android.grafika.TextureMovieEncoder2
import com.android.grafika.VideoEncoderCore
import com.android.grafika.gles.EglCore
import com.android.grafika.gles.FlatShadedProgram
import com.android.grafika.gles.FullFrameRect
import com.android.grafika.gles.Texture2dProgram
import com.android.grafika.gles.WindowSurface
import com.facebook.react.bridge.Callback
import dance.vibz.android.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL
import java.nio.ByteBuffer

/**
 * Both SurfaceTextures report to this object as their frame listener, and onFrameAvailable only
 * sets flags, which doFrame reads later.
 */
class WCDSurfacePlayerRenderer(context: Context) : Thread(), SurfaceTexture.OnFrameAvailableListener{
	/**
	 * The camera whose preview is running; setupCamera and release stop its preview and release it
	 * before dropping the reference.
	 */
	private var mCamera: Camera? = null
	private var mBackCamera: Camera? = null
	private var mFrontCamera: Camera? = null
	/**
	 * Facing last passed to setupCamera; switchCamera and the mirror choices in doFrame branch on
	 * it.
	 */
	private var mCurrentCamera: Int = Camera.CameraInfo.CAMERA_FACING_FRONT

	private var mCameraSurfaceTexture: SurfaceTexture? = null
	private var mOverlaySurfaceTexture: SurfaceTexture? = null
	private val mOverlayTexture = OESTexture()
	private val mCameraTexture = OESTexture()
	private var mWatermarkTexture = OESTexture()
	/**
	 * Set by onFrameAvailable and cleared once doFrame has drawn; doFrame does nothing while both
	 * flags are false.
	 */
	private var mNewCameraTexture = false
	private var mNewOverlayTexture = false

	//values for rendering
	private val mTransformM = FloatArray(16)
	/**
	 * Rotation about the z axis set in prepareTextures: 90 degrees in portrait, 0 in landscape.
	 */
	private val mOrientationM = FloatArray(16)
	/**
	 * Camera scale sent as the ratios uniform; it stays all zero until prepareTextures finds a
	 * preview size.
	 */
	private val mRatio = FloatArray(2)
	/**
	 * Overlay scale sent as the overlayRatio uniform, computed from the surface size in
	 * prepareTextures.
	 */
	private val mOverlayRatio = FloatArray(2)
	/**
	 * Stays 0 until prepareTextures sets it to 1.5, which happens only once a camera preview size
	 * is known.
	 */
	private var mOverlayDistortion = 0.0f

	private var mSurfaceHolder : SurfaceHolder? = null
	private var mWindowSurface: WindowSurface? = null

	private var mSurfaceWidth : Int = 0
	private var mSurfaceHeight : Int = 0

	private lateinit var mFullScreen: FullFrameRect
	private val mOffscreenShader = Shader()
	private var mProgram: FlatShadedProgram? = null
	private var mContext: Context? = null
	/**
	 * Set at the end of surfaceCreated; setReadyCallback then calls back at once instead of
	 * storing the callback.
	 */
	private var mReady = false

	var onReadyCallback: Callback? = null
	var onOverlayReady: Callback? = null //Callback for overlay ready
	var onExportFinished: Callback? = null	// Callback for finish export

	private var mEndTime: Long = -1
	private var mRecording: Boolean = false
	/**
	 * Turned on by the first overlay frame and off by finish; while false, doFrame draws only to
	 * the screen and sends nothing to the encoder.
	 */
	private var mPlaying: Boolean = false
	/**
	 * While true, doFrame draws nothing, and a new overlay frame does not turn playing back on.
	 */
	private var mFinished: Boolean = false

	private var mp:MediaPlayer? = null
	private var mOverlayUrl = ""

	/**
	 * Window surface wrapping the encoder's input surface; each startEncoder releases the old one
	 * and builds a new one.
	 */
	private var mInputWindowSurface: WindowSurface? = null
	private var mVideoEncoder: TextureMovieEncoder2? = null

	private var mEglCore: EglCore? = null
	private val mFullQuadVertices: ByteBuffer
	/**
	 * Part of the 1280x720 encoder frame that the picture fills, set by startEncoder; the rest of
	 * the frame is cleared to black.
	 */
	private val mVideoRect: Rect
	private val mWorkingOutputFile: File
	private val mOutputFile: File

	/**
	 * Handler() binds to the looper of the thread that constructs the renderer, so this handler's
	 * messages are handled on that thread.
	 */
	val handler: RenderHandler = RenderHandler(this)


	init{
		mContext = context
		// The recordable flag asks for an EGL config that can also drive the encoder's input
		// surface, which is shared with the screen surface through this one EglCore.
		mEglCore = EglCore(null, EglCore.FLAG_RECORDABLE or EglCore.FLAG_TRY_GLES3)
		mVideoRect = Rect()
		// The encoder writes here first; both this file and mOutputFile are handed to
		// TextureMovieEncoder2.
		mWorkingOutputFile = File(mContext!!.filesDir.absolutePath,"vibz_tmp.mp4")
		val path = File(mContext!!.filesDir.absolutePath,"Vibz")

		if(!path.exists())
			path.mkdirs()

		val timeStamp = System.currentTimeMillis()
		// The millisecond timestamp makes the export name differ for each renderer instance, e.g.
		// vibz_1700000000000.mp4 under filesDir/Vibz.
		mOutputFile = File(path, "vibz_"+timeStamp+".mp4")
		println("DEBUG_ output: "+mOutputFile)

		// full screen quad as a triangle strip, two bytes per vertex
		mFullQuadVertices = ByteBuffer.allocateDirect(4 * 2)
		mFullQuadVertices.put(byteArrayOf(
				-1, 1,
				-1, -1,
				1, 1,
				1, -1)).position(0)


	}

	/**
	 * Must be called before surfaceCreated, because prepareGl takes its surface from the holder
	 * and prepareTextures divides by these sizes.
	 */
	fun setSurfaceHolder(surfaceHolder: SurfaceHolder, width: Int, height: Int) {
		mSurfaceHolder = surfaceHolder
		mSurfaceWidth = width
		mSurfaceHeight = height
	}

	/**
	 * Loops on this thread's looper until the looper quits, and only then releases the EGL core.
	 */
	override fun run() {
		println("DEBUG_ run renderer")
		Looper.prepare()
		Looper.loop()
		mEglCore?.release()
	}


	/**
	 * Covers both orders: if the renderer is already ready, the callback runs at once; otherwise
	 * surfaceCreated invokes the stored callback.
	 */
	fun setReadyCallback(callback: Callback){
		if(mReady){
			println("DEBUG_ is already Ready")
			callback.invoke()
		}
		else{
			println("DEBUG_ register callback")
			onReadyCallback = callback
		}
	}

	/**
	 * On any exception the whole download and player setup is retried, up to attempts in all.
	 * When the overlay finishes playing, recording stops and the export callback fires.
	 */
	fun loadOverlay(url: String, attempts: Int = 3){
		doAsync{
			try{

				// Every load writes to the same fixed path, so a later load replaces the previous
				// overlay file.
				val dest = mContext!!.filesDir.absolutePath+"/overlay.mp4"

				URL(url).openStream().use { input ->
					FileOutputStream(File(dest)).use { output ->
						input.copyTo(output)
						// The player must already exist, which needs prepareTextures to have run;
						// with mp null these calls are skipped, yet ready is still reported.
						mp?.setDataSource(dest)
						mp?.prepare()
						// The end of the overlay ends the take: stopRecording pauses, stops the
						// encoder and reports the export.
						mp?.setOnCompletionListener {
							println("DEBUG_ overlay completion")
							stopRecording()
						}
						println("DEBUG_ overlay ready with url: "+dest)
						mOverlayUrl = dest
						onOverlayReady?.invoke()
					}
				}
			}
			catch(e: Exception){
				println("DEBUG_ error while loading overlay: $e")
				// With the default of 3, a failing URL is tried three times in total before giving
				// up silently.
				if(attempts > 1) loadOverlay(url, attempts - 1)
			}

		}.execute()
	}

	/**
	 * mFinished stops further frame drawing once the camera and the overlay player are gone.
	 */
	fun release(){
		mCamera?.stopPreview()
		mCamera?.release()
		mCamera = null
		mp?.release()
		mp = null
		mFinished = true
	}


	/**
	 * The encoder is started before the player so that the first overlay frame, which turns on
	 * playing, finds an encoder to feed.
	 */
	fun play(){
		println("DEBUG_ renderer.play "+ mp)

		mFinished = false
		startEncoder()
		mp?.start()

	}

	/**
	 * Only lets doFrame draw again; the player and encoder are not touched here.
	 */
	fun restart(){
		mFinished = false
	}

	/**
	 * Pausing and seeking to 0 leave the overlay ready for the next play, and the cleared overlay
	 * flag keeps a pending overlay frame from being drawn.
	 */
	fun finish(callback: () -> Unit){
		mp?.pause()
		mp?.seekTo(0)
		mPlaying = false
		println("DEBUG_ set playing to false")
		mFinished = true
		mNewOverlayTexture = false
		mVideoEncoder?.stopRecording { callback.invoke() }
	}

	/**
	 * Reports the final export path to JavaScript once the encoder has finished stopping.
	 */
	fun stopRecording(){
		finish{
			println("DEBUG_ stop recording: video exported to: "+mOutputFile)
			onExportFinished?.invoke(mOutputFile.absolutePath)
		}

	}

	/**
	 * Stops the same way as stopRecording but reports nothing.
	 */
	fun cancel(){
		finish{}
	}

	/**
	 * Toggles between the two facings; setupCamera releases the current camera first.
	 */
	fun switchCamera(){
		if(mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT)
			setupCamera(Camera.CameraInfo.CAMERA_FACING_BACK)
		else
			setupCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
	}

	/**
	 * Runs once per frame tick with the frame time in nanoseconds, which becomes the encoder
	 * presentation time.
	 */
	private fun doFrame(timestamp: Long){
		if(mFinished) return;
		if(mWindowSurface == null) return
		if(mNewCameraTexture == false && mNewOverlayTexture == false) return

		// updateTexImage latches the newest frame into the OES texture and needs the GL context
		// current on this thread.
		synchronized(this){
			if(mNewCameraTexture)
				mCameraSurfaceTexture?.updateTexImage()

			if(mNewOverlayTexture)
				mOverlaySurfaceTexture?.updateTexImage()
		}

		// Preview passes: both facings mirror the whole image and the overlay; only the front
		// camera also mirrors the watermark.
		if(mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT)
			draw(true, true, true)
		else
			draw(true, true, false)

		if(!mWindowSurface!!.swapBuffers()){
			println("DEBUG_ swapBuffer failed")
		}

		// Without a playing overlay, the frame goes to the screen only.
		if(mPlaying == false){
			return
		}
		mVideoEncoder?.frameAvailableSoon()

		// Makes the encoder surface current, so the following clear, scissor and draw go into the
		// 1280x720 encoder frame.
		mInputWindowSurface?.makeCurrent()
		GLES20.glClearColor(0.0f, 0.0f,0.0f, 1.0f)
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
		GLES20.glViewport(mVideoRect.left, mVideoRect.top, mVideoRect.width(), mVideoRect.height())
		//draw center video part
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
		GLES20.glScissor(mVideoRect.left, mVideoRect.top, mVideoRect.width(), mVideoRect.height())

		// Front-camera recordings are drawn unmirrored with a mirrored watermark; back-camera
		// recordings repeat the preview settings.
		if(mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT)
			draw(false, false, true)
		else
			draw(true, true, false)

		GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
		// Tags the encoder frame with the tick's timestamp before submitting it.
		mInputWindowSurface?.setPresentationTime(timestamp)
		mInputWindowSurface?.swapBuffers()
		// Restores the screen viewport and surface, so the next tick's preview draw goes back to
		// the display.
		GLES20.glViewport(0,0, mWindowSurface!!.width, mWindowSurface!!.height)
		mWindowSurface?.makeCurrent()

		// Both flags are cleared only on this recording path; the preview-only return above leaves
		// the overlay flag set.
		mNewCameraTexture = false
		mNewOverlayTexture = false

	}

	/**
	 * Clears to white, enables alpha blending and draws one full-screen quad, with the shader
	 * sampling the camera, overlay and watermark textures.
	 */
	private fun draw(totalMirror: Boolean, overlayMirror: Boolean, watermarkMirror: Boolean){
		GLES20.glClearColor(1.0f, 1.0f,1.0f, 1.0f)
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
		GLES20.glEnable(GLES20.GL_BLEND)

		mCameraSurfaceTexture?.getTransformMatrix(mTransformM)
		// The camera transform is refreshed on every draw, so each pass uses the matrix of the
		// frame most recently latched.
		mNewCameraTexture = false

		mOffscreenShader.useProgram()

		// Uniform locations are looked up on every draw rather than cached.
		val cameraLoc = GLES20.glGetUniformLocation(mOffscreenShader.mProgram, "CameraTexture")
		val overlayLoc = GLES20.glGetUniformLocation(mOffscreenShader.mProgram, "OverlayTexture")
		val watermarkLoc = GLES20.glGetUniformLocation(mOffscreenShader.mProgram, "WatermarkTexture")


		val transformLoc = mOffscreenShader.getHandle("uTransformM")
		val orientationLoc = mOffscreenShader.getHandle("uOrientationM")

		val ratiosLoc = mOffscreenShader.getHandle("ratios")
		val overlayRatioLoc = mOffscreenShader.getHandle("overlayRatio")

		val totalMirrorLoc = mOffscreenShader.getHandle("totalMirror")
		val overlayMirrorLoc = mOffscreenShader.getHandle("overlayMirror")
		val watermarkMirrorLoc = mOffscreenShader.getHandle("watermarkMirror")
		val usePlayingLoc = mOffscreenShader.getHandle("showOverlay")
		val overlayDistortionLoc = mOffscreenShader.getHandle("overlayDistortion")


		GLES20.glUniformMatrix4fv(transformLoc, 1, false, mTransformM, 0)
		GLES20.glUniformMatrix4fv(orientationLoc, 1, false, mOrientationM, 0)

		GLES20.glUniform2fv(ratiosLoc, 1, mRatio, 0)
		GLES20.glUniform2fv(overlayRatioLoc, 1, mOverlayRatio, 0)

		// Each mirror flag reaches the shader as -1 for mirrored and 1 for not; the overlay is
		// mirrored only while it is playing.
		GLES20.glUniform1f(totalMirrorLoc, if(totalMirror) -1.0f else 1.0f)
		GLES20.glUniform1f(overlayMirrorLoc, if(overlayMirror && mPlaying) -1.0f else 1.0f)
		GLES20.glUniform1f(watermarkMirrorLoc, if(watermarkMirror) -1.0f else 1.0f)
		GLES20.glUniform1f(overlayDistortionLoc, mOverlayDistortion)

		// Units 0, 1 and 2 hold the camera, overlay and watermark; the glUniform1i calls below
		// point the samplers at the same units.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mCameraTexture.textureId)

		// showOverlay is 1 while playing and -1 otherwise.
		GLES20.glUniform1f(usePlayingLoc, if(mPlaying) 1.0f else -1.0f)
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mOverlayTexture.textureId)
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWatermarkTexture.textureId)

		GLES20.glUniform1i(cameraLoc, 0)
		GLES20.glUniform1i(overlayLoc, 1)
		GLES20.glUniform1i(watermarkLoc, 2)

		renderQuad(mOffscreenShader.getHandle("aPosition"))


	}

	private fun renderQuad(aPosition: Int){
		// The bytes are passed unnormalized, so the values -1 and 1 are used directly as
		// clip-space corners.
		GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_BYTE, false, 0, mFullQuadVertices)
		GLES20.glEnableVertexAttribArray(aPosition)
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
	}

	/**
	 * The order matters: prepareGl makes the context current, which prepareTextures needs to
	 * create textures, and the shader is built last, just before ready is reported.
	 */
	private fun surfaceCreated(){
		println("DEBUG_ surface created inside renderer "+mSurfaceHolder)

		val surface = mSurfaceHolder!!.surface
		println("DEBUG_ Renderer got surface ${surface}")
		prepareGl(surface)
		prepareTextures()
		mOffscreenShader.setProgram(vshader, fshader, mContext!!)
		mEndTime = System.nanoTime() + 10_000_000_000
		mReady = true
		onReadyCallback?.invoke()
		println("DEBUG_ isReady")
	}

	/**
	 * The window surface must be current before the GL programs are created and the state is set.
	 */
	private fun prepareGl(surface: Surface){
		println("DEBUG_ prepareGl $surface $mEglCore")
		mWindowSurface = WindowSurface(mEglCore, surface, false)
		mWindowSurface!!.makeCurrent()

		mFullScreen = FullFrameRect(
				Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D))


		mProgram = FlatShadedProgram()
		GLES20.glClearColor(1.0f, 0.0f,0.0f, 1.0f)
		GLES20.glDisable(GLES20.GL_DEPTH_TEST)
		GLES20.glDisable(GLES20.GL_CULL_FACE)
	}

	/**
	 * Returns the last camera with the requested facing that opened, or null when none opened or
	 * the device has no cameras. A camera replaced by a later one is released.
	 */
	private fun openCamera(position: Int): Camera? {
		var result: Camera? = null
		val cameraInfo = Camera.CameraInfo()
		val cameraCount = Camera.getNumberOfCameras()

		if(cameraCount > 0){
			for( i in 0 until cameraCount){
				Camera.getCameraInfo(i, cameraInfo)
				if(cameraInfo.facing == position){
					try{
						// Inside also, result still holds the previously opened camera, so that
						// one is released only after a newer open succeeds.
						result = Camera.open(i).also { result?.release() }
					}
					catch(e: RuntimeException){
						Log.d("DEBUG_", "Camera failed to open: "+e.localizedMessage)
					}
				}
			}
		}

		return result
	}

	// opens the camera facing the given way and starts its preview
	private fun setupCamera(position: Int){

		// The previous camera is released before the new one is opened, so switching never holds
		// two cameras.
		if(mCamera != null){
			mCamera?.stopPreview()
			mCamera?.release()
			mCamera = null
		}

		val currentCamera = openCamera(position);

		mFrontCamera = currentCamera

		mCurrentCamera = position
		mCamera = currentCamera

		currentCamera?.apply{
			try{
				// The camera streams into mCameraSurfaceTexture, which prepareTextures creates
				// before it calls setupCamera.
				setPreviewTexture(mCameraSurfaceTexture)
			} catch (e: IOException){
				e.printStackTrace()
			}
		}
		//setup optimal preview resolution, when a camera of this facing opened
		val parameters = mCamera?.parameters ?: return

		val previewSizes = parameters.supportedPreviewSizes

		if(previewSizes.size > 0){
			var optimalIdx = 0
			// Skips only leading entries larger than 1920x1080 and stops at the first that fits;
			// e.g. [3840x2160, 1920x1080, 1280x720] picks index 1.
			for( i in 0 until previewSizes.size){
				val item = previewSizes[i]
				if(item.width > 1920 || item.height > 1080){
					optimalIdx++
				}
				else break
			}

			println("DEBUG_: set preview size: ${previewSizes[optimalIdx].width} ${previewSizes[optimalIdx].height}")
			parameters.setPreviewSize(previewSizes[optimalIdx].width, previewSizes[optimalIdx].height)
		}


		//setup of focus
		val focusModeList = mCamera?.parameters?.supportedFocusModes
		// Continuous video focus is used only when the camera lists it; otherwise the camera keeps
		// its own default mode.
		if(focusModeList?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) == true)
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)

		// A rejected parameter set is logged and the preview still starts with the camera's
		// current settings.
		try{
			mCamera?.setParameters(parameters)
		}
		catch(e: Exception){
			println("DEBUG_: error while setting camera paramters")
		}

		mCamera?.startPreview()
	}


	/**
	 * Needs the GL context current and the surface size already set; each call replaces both
	 * SurfaceTextures and the player, and releases the old ones.
	 */
	private fun prepareTextures(){

		println("DEBUG_: generate camera texture")
		mCameraTexture.init()

		println("DEBUG_: generate overlay texture")
		mOverlayTexture.init()

		val cameraSurfaceTexture = mCameraSurfaceTexture
		// The new texture is installed before the old one is released, so the field never points
		// at a released SurfaceTexture.
		mCameraSurfaceTexture = SurfaceTexture(mCameraTexture.textureId).apply{
			setOnFrameAvailableListener(this@WCDSurfacePlayerRenderer)
		}
		cameraSurfaceTexture?.release()

		mp?.release()
		// A fresh player comes with every texture setup, so an overlay loaded earlier has to be
		// loaded again.
		mp = MediaPlayer()

		val overlaySurfaceTexture = mOverlaySurfaceTexture
		mOverlaySurfaceTexture = SurfaceTexture(mOverlayTexture.textureId).apply{
			setOnFrameAvailableListener(this@WCDSurfacePlayerRenderer)
		}
		mOverlaySurfaceTexture?.getTransformMatrix(mTransformM)
		overlaySurfaceTexture?.release()
		val surface = Surface(mOverlaySurfaceTexture)
		mp?.setSurface(surface)
		// The player keeps its own reference to the surface.
		surface.release()

		val options = BitmapFactory.Options()
		options.inScaled = false
		// inScaled is false so the watermark keeps its pixel size whatever the screen density.
		val watermarkBitmap = BitmapFactory.decodeResource(mContext!!.resources, R.raw.watermark, options);
		println("DEBUG_: generate watermark texture")
		mWatermarkTexture.init(watermarkBitmap)

		if(mContext!!.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
			println("DEBUG_: portrait")
			Matrix.setRotateM(mOrientationM, 0, 90f, 0f, 0f, 1f)
		} else {
			println("DEBUG_: landscape")
			Matrix.setRotateM(mOrientationM, 0, 0f, 0f, 0f, 1f)
		}
		// Runs after the camera SurfaceTexture exists, because setupCamera attaches the preview to
		// it.
		setupCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)

		println("DEBUG_: ${mSurfaceWidth} ${mSurfaceHeight}")
		// Example for a 1080x1920 surface: aspect 0.5625 is below 16/9, so scale = 1080/1920 =
		// 0.5625.
		val aspect = mSurfaceWidth.toFloat()/mSurfaceHeight
		println("DEBUG_: aspect: ${aspect} ${16f/9f}")

		val scale: Float
		if(aspect < 16f / 9f){
			scale = 1080f /mSurfaceHeight
			println("DEBUG_: scale from height")
		}
		else{
			scale = 1920f / mSurfaceWidth
			println("DEBUG_: scale from width")
		}
		println("DEBUG_: scale ${scale}")
		val overlayDistortion: Float = mSurfaceWidth.toFloat()/mSurfaceHeight / (16f / 9f)
		println("DEBUG_: overlayDistortion : ${overlayDistortion}")

		// Continuing that example: overlayDistortion = 0.5625 / 1.778 = 0.316 and the base is 1920
		// * 0.5625 / 1080 - 0.1 = 0.9, giving ratios of 0.285 and 0.9.
		mOverlayRatio[0] = overlayDistortion*(mSurfaceHeight*scale/1080f - 0.1f)
		mOverlayRatio[1] = (mSurfaceHeight*scale/1080f - 0.1f)

		println("DEBUG_: overlay ratio ${mOverlayRatio[0]} ${mOverlayRatio[1]}")

		println("DEBUG_: camera size ${mCamera?.parameters?.previewSize?.width} ${mCamera?.parameters?.previewSize?.height}")
		println("DEBUG_: surface size ${mSurfaceWidth} ${mSurfaceHeight}")

		// Without a camera there is no preview size to fit, and the ratios keep their values.
		val size = mCamera?.parameters?.previewSize ?: return
		// Fits the preview width to the surface width; e.g. a 1920x1080 preview on a 1080x1920
		// surface gives cameraScale 0.5625.
		val cameraScale = mSurfaceWidth.toFloat() / size.width
		println("DEBUG_: scale: $cameraScale")

		mRatio[0] = 1.0f
		// Continuing: 1 / (1080 * 0.5625 / 1920) = 3.16, stretching the preview's height to fill
		// the surface.
		mRatio[1] = 1.0f/(size.height*cameraScale/mSurfaceHeight)

		mOverlayDistortion = 1.5f

		println("DEBUG_: ratio ${mRatio[0]} ${mRatio[1]}")
	}

	/**
	 * The camera texture is recognized by identity, and any other source counts as the overlay.
	 */
	override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
		if(surfaceTexture == mCameraSurfaceTexture)
			mNewCameraTexture = true
		else{
			println("DEBUG_ new frame from overlay")
			mNewOverlayTexture = true
			// The first overlay frame after play starts recording, unless the take has already
			// finished.
			if(!mPlaying && !mFinished){
				println("DEBUG_ set playing to true")
				mPlaying = true
			}
		}
	}

	/**
	 * Holds the renderer only weakly, so pending messages do not keep it alive; messages that
	 * arrive after it is collected are dropped.
	 */
	class RenderHandler (renderer: WCDSurfacePlayerRenderer): Handler(){
		private val mWeakRender = WeakReference(renderer)

		/**
		 * Message codes for the what field; an unknown code makes handleMessage throw.
		 */
		companion object{
			private val MSG_SURFACE_CREATED = 0
			private val MSG_DO_FRAME = 1
			private val MSG_LOAD_OVERLAY = 2
			private val MSG_PLAY = 3
			private val MSG_STOP = 4
			private val MSG_CANCEL = 5
			private val MSG_SWTICH_CAMERA = 6
			private val MSG_RESTART = 7
		}

		fun sendSurfaceCreated() {
			sendMessage(obtainMessage(MSG_SURFACE_CREATED))
		}

		/**
		 * A Message carries two int args, so the 64-bit time is split into halves; e.g.
		 * 0x1_00000005 becomes arg1 = 1 and arg2 = 5.
		 */
		fun sendDoFrame(frameTimeNanos: Long){
			sendMessage(obtainMessage(MSG_DO_FRAME,
					(frameTimeNanos shr 32).toInt(),
					frameTimeNanos.toInt()))
		}

		fun sendLoadOverlay(url: String){
			sendMessage(obtainMessage(MSG_LOAD_OVERLAY, url))
		}

		fun sendPlay(){
			sendMessage(obtainMessage(MSG_PLAY))
		}

		fun sendStop(){
			sendMessage(obtainMessage(MSG_STOP))
		}

		fun sendCancel(){
			sendMessage(obtainMessage(MSG_CANCEL))
		}

		fun sendSwitchCamera(){
			sendMessage(obtainMessage(MSG_SWTICH_CAMERA))
		}

		fun sendRestart(){
			sendMessage(obtainMessage(MSG_RESTART))
		}

		override fun handleMessage(msg: Message) {
			// Masking to the low 32 bits stops sign extension, so a low half such as 0x80000000
			// comes back positive before the halves are OR-ed together.
			fun unsigedInt(x: Int): Long {
				return x.toLong() and 0xffffffff
			}

			val what = msg.what
			val renderer = mWeakRender.get()
			if(renderer == null){
				println("DEBUG_ renderHandler.handleMessage: weak ref is null")
				return
			}
				when(what){
					MSG_SURFACE_CREATED -> renderer.surfaceCreated()
					MSG_DO_FRAME -> run(){
						val timestamp = (unsigedInt(msg.arg1) shl 32) or unsigedInt(msg.arg2)
						renderer.doFrame(timestamp)
					}
					MSG_LOAD_OVERLAY -> run(){
						val url = msg.obj as String
						renderer.loadOverlay(url)
					}
					MSG_PLAY -> renderer.play()
					MSG_STOP -> renderer.stopRecording()
					MSG_CANCEL -> renderer.cancel()
					MSG_SWTICH_CAMERA -> renderer.switchCamera()
					MSG_RESTART -> renderer.restart()
					else -> throw RuntimeException("unknown message " + what)
				}
		}
	}

	/**
	 * Must run after surfaceCreated and with a player present, since it reads the window size and
	 * the player's tracks.
	 */
	private fun startEncoder(){
		println("DEBUG_ starting to record")
		val windowWidth: Int = mWindowSurface!!.width
		val windowHeight: Int = mWindowSurface!!.height
		val scale = windowHeight.toFloat() / windowWidth
		val videoWidth = 720f
		val videoHeight = 1280f*scale

		val viewWidth: Int
		val viewHeight: Int

		// scale viewWidth and viewHeight keeping aspect ratio
		if(videoWidth > videoHeight){
			viewHeight = videoHeight.toInt()
			viewWidth = 1280
		}
		else{
			viewWidth = (videoWidth/scale).toInt()
			viewHeight = 720
		}

		// Centers the view, e.g. (1280 - 405) / 2 = 437 and 0, giving the rect 437,0 to 842,720.
		val marginX = (1280 - viewWidth)/2
		val marginY = (720 - viewHeight)/2


		mVideoRect.set(marginX, marginY, marginX + viewWidth, marginY + viewHeight)

		// The encoder always takes 1280x720 at 3,000,000 bits per second; a setup IOException is
		// rethrown unchecked.
		val newEncoder = try{
			VideoEncoderCore(1280, 720, 3000000, mWorkingOutputFile)
		} catch(e: IOException){
			throw RuntimeException(e)
		}

		mInputWindowSurface?.release()
		mInputWindowSurface = WindowSurface(mEglCore, newEncoder.inputSurface, true)

		// Gets the downloaded overlay path along with the working and final files.
		mVideoEncoder = TextureMovieEncoder2(newEncoder, mOverlayUrl, mWorkingOutputFile, mOutputFile)
		val trackInfos = mp?.getTrackInfo()
		// Only logs the overlay's audio tracks; the non-null assertion needs the player to exist.
		for(track in trackInfos!!)
			if(track.trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
				println("DEBUG_ audioTrack: $track")

		mRecording = true
	}

}
