/*
 * Shows a live camera preview as a surface with an OES texture: the camera streams frames into a
 * SurfaceTexture built on the inherited texture, and draw takes the newest frame before drawing.
 * Construction creates that SurfaceTexture first, then opens the front camera and starts its
 * preview into it, then sizes the surface from the video player's width and height. updateSurface
 * sets the scale and rotation for the screen orientation, and updateCameraMirror then changes only
 * the signs of that scale for the current facing. mNewFrameAvailable is raised by the frame
 * listener and cleared by draw.
 */
package dance.vibz.android.WCDRenderer

import android.content.Context
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Log
import java.io.IOException
import kotlin.math.abs

class WCDCameraSurface(context: Context, videoPlayer: WCDVideoPlayer): WCDTexturedSurface(WCDTexturedSurface.TextureType.OESTEXTURE), SurfaceTexture.OnFrameAvailableListener {
    private val mContext : Context = context

    private var mNewFrameAvailable = false

    private var mCamera : Camera? = null
    private var mFrontCamera : Camera? = null
    private var mBackCamera : Camera? = null
    private var mCurrentCamera = Camera.CameraInfo.CAMERA_FACING_FRONT

    private var mCameraSurfaceTexture: SurfaceTexture? = null

    init {
        setupCameraTexture()
        setupCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
        updateSurface(videoPlayer.getWidth(), videoPlayer.getHeight())
    }

    /**
     * Example for 1280x720, where the ratio is 1.7778: in landscape the base x of 1.7778 is not
     * below that ratio, so the scale stays (-1.7778, 1, 1); in portrait screenRatio is 0.5625 and
     * the factor is 0.5625 / 1.7778 = 0.3164, giving (-0.178, 0.3164, 1) with a 90 degree turn.
     */
    fun updateSurface(width: Int, height: Int) {
        val videoAspectRatio = width.toFloat() / height
        val screenRatio = if( mContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 1f/videoAspectRatio else videoAspectRatio
        val aspectRatio = screenRatio/1.7777777777777778f
        val newScale: Vector3
        val newRotation: Vector3
        if( mContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            newScale = Vector3(-0.5625f, 1f,  1f)
            newRotation = Vector3(0f, 0f, 90f)
        }
        else {
            newScale = Vector3(-1.7777777777777778f, 1f,  1f)
            newRotation = Vector3(0f, 0f, 0f)
        }
        if( abs(newScale.x) < abs(videoAspectRatio)) {
            newScale.x *= aspectRatio
            newScale.y *= aspectRatio
        }
        super.setScale(newScale)
        super.setRotation(newRotation)
        // The x signs set above are overwritten here, so mirroring depends only on facing and
        // orientation.
        updateCameraMirror()
    }

    /**
     * Keeps the magnitudes and sets only the signs: the front camera gives negative x and positive
     * y, the back camera in portrait negates both, and the back camera in landscape makes both
     * positive.
     */
    fun updateCameraMirror() {
        val newScale = mScale
        if( mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
            newScale.x = -abs(newScale.x)
            newScale.y = abs(newScale.y)
        }
        else {
            if( mContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                newScale.x = -abs(newScale.x)
                newScale.y = -abs(newScale.y)
            }
            else {
                newScale.x = abs(newScale.x)
                newScale.y = abs(newScale.y)
            }
        }

        super.setScale(newScale)
    }

    /**
     * The new texture is created and registered before the old one is released.
     */
    private fun setupCameraTexture() {
        val tmp = mCameraSurfaceTexture
        // Setup produces output for camera source
        mCameraSurfaceTexture = SurfaceTexture(mTexture.textureId)
        mCameraSurfaceTexture?.setOnFrameAvailableListener(this)
        tmp?.release()
    }

    /**
     * Returns null when there are no cameras, none has the facing, or every open throws.
     */
    private fun openCamera(type: Int): Camera? {
        var result: Camera? = null
        val cameraInfo = Camera.CameraInfo()
        val cameraCount = Camera.getNumberOfCameras()

        if( cameraCount > 0 ) {
            // There is no break, so result holds the last camera of this facing that opened, or
            // null if none did. A camera replaced by a later one is released.
            for (camIdx in 0 until cameraCount) {
                Camera.getCameraInfo(camIdx, cameraInfo)
                if (cameraInfo.facing == type) {
                    try {
                        result = Camera.open(camIdx).also { result?.release() }
                    } catch (e: RuntimeException) {
                        Log.d("DEBUG_", "Camera failed to open: " + e.localizedMessage);
                    }
                }
            }
        }
        return result
    }

    /**
     * Any facing other than back counts as front. The mirror is reapplied because its sign rules
     * differ by facing.
     */
    fun switchCamera() {
        if( mCurrentCamera == Camera.CameraInfo.CAMERA_FACING_BACK ) {
            setupCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)
        }
        else {
            setupCamera(Camera.CameraInfo.CAMERA_FACING_BACK)
        }
        updateCameraMirror()
    }

    fun getCurrentCamera(): Int {
        return mCurrentCamera
    }

    private fun setupCamera(type: Int) {
        mCamera?.let {
            it.stopPreview()
            mCamera?.release()
        }
        mCamera = null

        mFrontCamera = openCamera(type)
        mCamera = mFrontCamera
        mCurrentCamera = type

        mCamera?.let {
            try {
                // The preview is attached to the SurfaceTexture before startPreview, so frames
                // reach onFrameAvailable.
                it.setPreviewTexture(mCameraSurfaceTexture)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // Without a camera of the requested facing there is nothing to set up.
        val camera = mCamera ?: return
        val parameters = camera.parameters

        var sizes: List<Camera.Size> = parameters.supportedPreviewSizes

        if( sizes.size > 0 ) {
            // Pick the first preview size that fits into 1920x1080
            var i = 0
            // Sizes are tried in the camera's order; for [3840x2160, 1920x1080, 1280x720] the scan
            // stops at index 1.
            while(i < sizes.size && (sizes[i].width > 1920 || sizes[i].height > 1080)) {
                i++
            }
            println("DEBUG_: set preview size: " + sizes[i].width + " " + sizes[i].height)
            parameters.setPreviewSize(sizes[i].width, sizes[i].height)
        }

        val focusModes = mCamera?.parameters?.supportedFocusModes
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        }

        // A rejected parameter set is only logged, and the preview still starts.
        try {
            mCamera?.parameters = parameters
        }
        catch (e: Exception) {
            println("DEBUG_: error while setting camera paramters")
        }

        mCamera?.startPreview()
    }

    fun release() {
        println("DEBUG_STOP release camera")
        mCamera?.stopPreview()
        mCamera?.release()
        mCamera = null
        mCameraSurfaceTexture?.release()
    }

    /**
     * It only raises a flag, so the texture update happens in draw.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        mNewFrameAvailable = true
    }

    /**
     * updateTexImage runs only if a frame arrived since the last draw, under the lock on this. On
     * failure the previous image is drawn. The flag is cleared on every call.
     */
    override fun draw(transformMatrix: FloatArray) {
        if( mNewFrameAvailable  ) {
            synchronized(this) {
                try {
                    mCameraSurfaceTexture?.updateTexImage()
                } catch (e: RuntimeException) {
                    Log.d("DEBUG_ERROR", "Failed to update texImage: " + e.localizedMessage)
                }
            }
        }

        mNewFrameAvailable = false
        super.draw(transformMatrix)
    }
 }
