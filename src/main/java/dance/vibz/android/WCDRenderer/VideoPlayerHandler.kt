/*
 * Runs commands for a WCDVideoPlayer on the looper passed in, so callers on other threads reach
 * the player only through queued messages, handled in the order they were sent. Each send method
 * packs its arguments into a Message: ints go in arg1/arg2, a single object goes in obj, and
 * several values go in an Object array in obj. handleMessage unpacks them in the same order and
 * makes exactly one matching player call.
 */
package dance.vibz.android.WCDRenderer

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.facebook.react.bridge.Callback as ReactCallback
import dance.vibz.android.Orientation.OrientationType
import java.lang.ref.WeakReference

class VideoPlayerHandler(videoPlayer: WCDVideoPlayer, looper: Looper) : Handler(looper) {

  /**
   * Held weakly so a queued message does not keep the player reachable; once the player is
   * collected, handleMessage drops every message.
   */
  private val mWeakVideoPlayer: WeakReference<WCDVideoPlayer> = WeakReference(videoPlayer)

  /**
   * Message codes; each send method uses one, and the when in handleMessage maps it back to one
   * player call.
   */
  companion object {
    private const val MSG_SURFACE_CREATED = 0
    private const val MSG_SURFACE_CHANGED = 1
    private const val MSG_DO_FRAME = 2
    private const val MSG_LOAD_OVERLAY = 3
    private const val MSG_START_RECORDING = 4
    private const val MSG_STOP_RECORDING = 5
    private const val MSG_CANCEL_RECORDING = 6
    private const val MSG_SWITCH_CAMERA = 7
    private const val MSG_SET_GREENSCREEN_TRANSFORM = 8
    private const val MSG_CHANGE_ORIENTATION = 9
  }

  fun sendDoFrame(frameTimeNanos: Long) {
    // The 64-bit timestamp is split into the high and low halves of arg1/arg2
    sendMessage(
      obtainMessage(
        MSG_DO_FRAME,
        (frameTimeNanos shr 32).toInt(),
        (frameTimeNanos).toInt()
      )
    )
  }

  fun sendSurfaceCreated() {
    sendMessage(
      obtainMessage(MSG_SURFACE_CREATED)
    )
  }

  fun sendSurfaceChanged() {
    sendMessage(
      obtainMessage(MSG_SURFACE_CHANGED)
    )
  }

  fun sendLoadOverlay(url: String, callback: ReactCallback) {
    // Element order is the contract with the MSG_LOAD_OVERLAY branch, which reads index 0 as the
    // URL and index 1 as the callback.
    val obj = arrayOf<Any>(url, callback)
    sendMessage(
      obtainMessage(MSG_LOAD_OVERLAY, obj)
    )
  }

  fun sendStartRecording(
    withGreenScreen: Boolean,
    shouldRecord: Boolean,
    callback: ReactCallback
  ) {
    // Read back by index in handleMessage as green screen flag, record flag, then callback.
    val obj = arrayOf<Any>(
      withGreenScreen, shouldRecord, callback
    )
    this.sendMessage(
      this.obtainMessage(MSG_START_RECORDING, obj)
    )
  }

  fun sendCancelRecording() {
    this.sendMessage(
      this.obtainMessage(MSG_CANCEL_RECORDING)
    )
  }

  fun sendStopRecording() {
    this.sendMessage(
      this.obtainMessage(MSG_STOP_RECORDING)
    )
  }

  fun sendSwitchCamera() {
    this.sendMessage(
      this.obtainMessage(MSG_SWITCH_CAMERA)
    )
  }

  fun sendSetGreenscreenTranform(x: Float, y: Float, scale: Float) {
    // Boxed Floats; handleMessage casts each element back to Float in x, y, scale order.
    val obj = arrayOf(x, y, scale)
    this.sendMessage(
      this.obtainMessage(MSG_SET_GREENSCREEN_TRANSFORM, obj)
    )
  }

  fun sendChangeOrientation(orientation: OrientationType) {
    this.sendMessage(
      this.obtainMessage(MSG_CHANGE_ORIENTATION, orientation)
    )
  }

  override fun handleMessage(msg: Message) {
    val what = msg.what

    val player = this.mWeakVideoPlayer.get()
    // Messages still queued after the player is gone are discarded here instead of failing.
    if (player == null) {
      println("DEBUG_ renderHandler.handleMessage: weak ref is null")
      return
    }

    when (what) {
      MSG_SURFACE_CREATED -> player.surfaceCreated()
      MSG_SURFACE_CHANGED -> player.surfaceChanged()
      MSG_DO_FRAME -> {
        // Masking arg2 stops sign extension of the low half. For 0x1_FFFFFFFF, arg1 is 1 and arg2
        // is -1; without the mask the or gives -1, and with it the result is 8589934591.
        val timestamp = msg.arg1.toLong() shl 32 or (msg.arg2.toLong() and 0xffffffffL)
        player.doFrame(timestamp)
      }
      MSG_LOAD_OVERLAY -> {
        // Casts mirror the packing in sendLoadOverlay; an obj of another shape throws
        // ClassCastException on the looper thread.
        val args = msg.obj as Array<*>
        val url = args[0] as String
        player.loadOverlay(url, args[1] as ReactCallback)
      }
      MSG_START_RECORDING -> {
        val args = msg.obj as Array<*>
        player.startRecording(
          args[0] as Boolean,
          args[1] as Boolean,
          args[2] as ReactCallback
        )
      }
      MSG_STOP_RECORDING -> {
        println("DEBUG_STOP handler stop recording")
        player.stopRecording()
      }
      MSG_CANCEL_RECORDING -> player.cancel()
      MSG_SWITCH_CAMERA -> player.switchCamera()
      MSG_SET_GREENSCREEN_TRANSFORM -> {
        val args = msg.obj as Array<*>
        player.setGreenscreenTransform(
          args[0] as Float,
          args[1] as Float,
          args[2] as Float
        )
      }
      MSG_CHANGE_ORIENTATION -> player.changeOrientation(msg.obj as OrientationType)
      else -> throw RuntimeException("unknown message $what")
    }
  }
}
