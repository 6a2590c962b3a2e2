/*
 * A SurfaceView that ties a WCDVideoPlayer's lifetime to its surface and feeds it frame ticks,
 * orientation changes and commands. surfaceCreated builds a fresh player, gives it the holder,
 * starts it and begins a Choreographer callback chain whose doFrame forwards each vsync timestamp
 * through the player's handler. surfaceDestroyed tears both down and nulls the player. The
 * accelerometer listener is registered and unregistered in those same two callbacks and turns
 * gravity into an orientation type. Most public methods queue a message on the handler and do
 * nothing while no player exists.
 */
package dance.vibz.android

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Choreographer
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.facebook.react.bridge.Callback
import dance.vibz.android.Orientation.OrientationType
import dance.vibz.android.WCDRenderer.VideoPlayerHandler
import dance.vibz.android.WCDRenderer.WCDVideoPlayer

class WCDSurfacePlayer(context: Context) : SurfaceView(context), SurfaceHolder.Callback, Choreographer.FrameCallback, SensorEventListener {
  private var mVideoPlayer: WCDVideoPlayer? = null
  /**
   * Set by initialize and invoked at most once, from the player's ready callback, then cleared; a
   * later player will not call it unless initialize runs again.
   */
  private var onReadyCallback: Callback? = null
  /**
   * Kept across surfaces so each new player starts with the last detected orientation.
   */
  private var mCurrentOrientation = OrientationType.PORTRAIT

  private lateinit var mContext: Context
  private lateinit var mSensorManager: SensorManager
  private lateinit var mSensor: Sensor

  init {
    println("DEBUG_ surface constructor")
    this.mContext = context
    this.getHolder().addCallback(this)

    this.mSensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    // getDefaultSensor returns null on a device without an accelerometer, so construction throws
    // NullPointerException there.
    this.mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    println("DEBUG_ surfaceChanged: $width $height -- ${this.holder.getSurfaceFrame().width()} ${this.holder.getSurfaceFrame().height()} -- ${this.measuredWidth} ${this.measuredHeight}")
    // Passes the view's own width and height, not the width and height arguments of this callback.
    this.mVideoPlayer?.setSurface(holder, this.width, this.height)
    this.mVideoPlayer?.handler?.sendSurfaceChanged()
  }

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    println("DEBUG_ surfaceDestroyed")
    this.mVideoPlayer?.surfaceDestroyed()
    this.mVideoPlayer?.interrupt()
    // With the player nulled, every later command and frame tick is a no-op until a new surface is
    // created.
    this.mVideoPlayer = null
    // surfaceCreated posts the frame callback again, so each surface has one callback chain.
    Choreographer.getInstance().removeFrameCallback(this)

    // Paired with the registration in surfaceCreated, so orientation updates only flow while a
    // surface exists.
    this.mSensorManager.unregisterListener(this)
  }

  override fun surfaceCreated(holder: SurfaceHolder) {
    this.mSensorManager.registerListener(this, this.mSensor, SensorManager.SENSOR_DELAY_NORMAL)

    println("DEBUG_ surface create WCDVideoPlayer --- this: $this")

    // A new player for every surface; the previous one was interrupted and dropped in
    // surfaceDestroyed.
    this.mVideoPlayer = WCDVideoPlayer(this.mContext)
    this.mVideoPlayer?.onReady {
      println("DEBUG_ on Ready video player -- this: $this")
      println("DEBUG_ has callback: $onReadyCallback")
      if (onReadyCallback != null) {
        println("DEBUG_ call callback in ready")
        this.onReadyCallback?.invoke()
        this.onReadyCallback = null
      }
    }
    println("DEBUG_ surfaceCreated: ${this.width} ${this.height} -- ${this.holder.getSurfaceFrame().width()} ${this.holder.getSurfaceFrame().height()}")
    this.mVideoPlayer?.setSurface(holder, this.width, this.height)
    println("DEBUG_ call start in view")
    this.mVideoPlayer?.handler?.sendSurfaceCreated()
    // Called directly rather than through the handler, before start(), so the player gets the
    // current orientation up front; later changes arrive from onSensorChanged as messages.
    this.mVideoPlayer?.changeOrientation(this.mCurrentOrientation)
    this.mVideoPlayer?.start()
    println("DEBUG_ call created in view")
    Choreographer.getInstance().postFrameCallback(this)

  }

  override fun doFrame(frameTimeNanos: Long) {
    // Reposting first keeps one callback per vsync; the chain ends only when surfaceDestroyed
    // removes it.
    Choreographer.getInstance().postFrameCallback(this)
    this.mVideoPlayer?.handler?.sendDoFrame(frameTimeNanos)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    println("DEBUG_ ON DETACH FROM WINDOW")
    // Releases whatever player exists at detach; if surfaceDestroyed already ran, mVideoPlayer is
    // null and nothing is released here.
    this.mVideoPlayer?.release()
  }

  fun initialize(callback: Callback) {
    println("DEBUG_ initialize set on ready callback with initialize: $callback")
    println("DEBUG_ initialize this: $this")
    this.onReadyCallback = callback
  }

  fun loadOverlay(url: String, callback: Callback) {
    println("DEBUG_ load overlay with url: $url")
    this.mVideoPlayer?.handler?.sendLoadOverlay(url, callback)
  }

  fun setGreenScreenTransform(x: Float, y: Float, scale: Float) {
    println("DEBUG_ setGreenScreenTransform $x $y $scale")
    this.mVideoPlayer?.handler?.sendSetGreenscreenTranform(x, y, scale)
  }

  fun play(withGreenScreen: Boolean, shouldRecord: Boolean, callback: Callback) {
    this.mVideoPlayer?.handler?.sendStartRecording(withGreenScreen, shouldRecord, callback)
  }

  fun onVideoReady(callback: Callback) {
    // Unlike the other commands, this calls the player directly on the caller's thread instead of
    // queueing a message.
    this.mVideoPlayer?.setOnVideoReadyCallback(callback)
  }

  fun stop() {
    this.mVideoPlayer?.handler?.sendStopRecording()
  }

  fun cancel() {
    this.mVideoPlayer?.handler?.sendCancelRecording()
  }

  fun switchCamera() {
    this.mVideoPlayer?.handler?.sendSwitchCamera()
  }

  override fun onSensorChanged(event: SensorEvent?) {
    if (null == event) return

    val x = -event.values[0]
    val y = -event.values[1]
    val z = -event.values[2]

    var orientation = -1
    // Only compute a rotation angle when the device is not lying close to flat
    if (4 * (x * x + y * y) >= z * z) {

      val angle = Math.atan2(-y.toDouble(), x.toDouble()).toFloat()
      // 57.29578 converts radians to degrees. For values (0, 9.8, 0), atan2(9.8, 0) is 90°, so the
      // orientation is 0. For values (9.8, 0, 0), atan2(0, -9.8) is 180°, giving -90, which the
      // loop below wraps to 270.
      orientation = 90 - Math.round(angle * 57.29578f)

      while (orientation >= 360) {
        orientation -= 360
      }

      while (orientation < 0) {
        orientation += 360
      }
    }

    var newOrientation = this.mCurrentOrientation
    // Only the ±10° windows around 0, 90, 180 and 270 change the result. Readings between windows,
    // or -1 from a flat device, keep the current orientation, so it holds steady near the
    // boundaries.
    if (orientation != -1) {
      if (orientation < 10 || orientation > 350) {
        newOrientation = OrientationType.PORTRAIT
      } else if (orientation > 80 && orientation < 100) {
        newOrientation = OrientationType.LANDSCAPE_RIGHT
      } else if (orientation > 170 && orientation < 190) {
        newOrientation = OrientationType.PORTRAIT
      } else if (orientation > 260 && orientation < 280) {
        newOrientation = OrientationType.LANDSCAPE_LEFT
      }
    }

    // Only a change is sent, so the handler receives one message per transition rather than one
    // per sensor event.
    if (newOrientation != this.mCurrentOrientation) {
      this.mCurrentOrientation = newOrientation
      this.mVideoPlayer?.handler?.sendChangeOrientation(this.mCurrentOrientation)
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    // no-op
  }
}
