/*
 * Stand-in for Grafika's VideoEncoderCore (outside code that no registry serves), written from this
 * project's callers: an H.264 MediaCodec encoder fed through its input surface, its output muxed by
 * MediaMuxer into an MP4 file.
 */
package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoderCore {

  private static final String MIME_TYPE = "video/avc";
  private static final int FRAME_RATE = 30;
  private static final int IFRAME_INTERVAL = 1;
  private static final long TIMEOUT_USEC = 10_000;
  // At the end of the stream the drain waits at most this many timeouts for the end-of-stream flag.
  private static final int MAX_WAITS_AT_END = 100;

  private final MediaCodec mEncoder;
  private final Surface mInputSurface;
  private final MediaMuxer mMuxer;
  private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
  private int mTrackIndex = -1;

  public VideoEncoderCore(int width, int height, int bitRate, File outputFile) throws IOException {
    MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
    mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
    mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    mInputSurface = mEncoder.createInputSurface();
    mEncoder.start();
    mMuxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
  }

  // Frames drawn into this surface are encoded; their presentation time comes from EGL.
  public Surface getInputSurface() {
    return mInputSurface;
  }

  // Writes what the encoder has ready to the muxer; with endOfStream, ends the input first.
  void drainEncoder(boolean endOfStream) {
    if (endOfStream) {
      mEncoder.signalEndOfInputStream();
    }
    int waits = 0;
    while (true) {
      int index = mEncoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? TIMEOUT_USEC : 0);
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        if (!endOfStream || ++waits >= MAX_WAITS_AT_END) {
          return;
        }
      } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
        mMuxer.start();
      } else if (index >= 0) {
        // Codec config data reaches the muxer through the output format, not as a sample.
        if (mBufferInfo.size > 0 && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
          ByteBuffer data = mEncoder.getOutputBuffer(index);
          mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
        }
        mEncoder.releaseOutputBuffer(index, false);
        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          return;
        }
      }
    }
  }

  void release() {
    mEncoder.stop();
    mEncoder.release();
    if (mTrackIndex >= 0) {
      mMuxer.stop();
    }
    mMuxer.release();
  }
}
