/*
 * Stand-in for Grafika's TextureMovieEncoder2 (outside code that no registry serves), written from
 * this project's callers: drains a VideoEncoderCore while frames come, and at the stop writes the
 * output file from the recorded video and the overlay's audio.
 */
package com.android.grafika;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

public class TextureMovieEncoder2 {

  private static final int MAX_SAMPLE_SIZE = 1 << 20;

  private final VideoEncoderCore mEncoderCore;
  private final String mOverlayUrl;
  private final File mWorkingFile;
  private final File mOutputFile;

  // The encoder writes the working file; stopRecording writes the output file from it.
  public TextureMovieEncoder2(VideoEncoderCore encoderCore, String overlayUrl, File workingFile, File outputFile) {
    mEncoderCore = encoderCore;
    mOverlayUrl = overlayUrl;
    mWorkingFile = workingFile;
    mOutputFile = outputFile;
  }

  // Called before each frame is drawn into the input surface.
  public void frameAvailableSoon() {
    mEncoderCore.drainEncoder(false);
  }

  /**
   * Ends and releases the encoder, writes the output file and hands it to the callback. When the
   * output can't be written, the error is printed and the callback is not called.
   */
  public void stopRecording(Consumer<File> callback) {
    mEncoderCore.drainEncoder(true);
    mEncoderCore.release();
    try {
      mux();
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      return;
    }
    callback.accept(mOutputFile);
  }

  // The recorded video track, and the overlay's audio track up to the video's last frame.
  private void mux() throws IOException {
    MediaExtractor video = new MediaExtractor();
    MediaExtractor audio = new MediaExtractor();
    MediaMuxer muxer = new MediaMuxer(mOutputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    try {
      video.setDataSource(mWorkingFile.getPath());
      audio.setDataSource(mOverlayUrl);
      int videoTrack = addTrack(video, "video/", muxer);
      int audioTrack = addTrack(audio, "audio/", muxer);
      muxer.start();
      long videoEndUs = copySamples(video, videoTrack, muxer, Long.MAX_VALUE);
      copySamples(audio, audioTrack, muxer, videoEndUs);
      muxer.stop();
    } finally {
      video.release();
      audio.release();
      muxer.release();
    }
  }

  // Selects the extractor's first track of this kind and adds it to the muxer; -1 when it has none.
  private static int addTrack(MediaExtractor extractor, String mimePrefix, MediaMuxer muxer) {
    for (int i = 0; i < extractor.getTrackCount(); i++) {
      if (extractor.getTrackFormat(i).getString("mime").startsWith(mimePrefix)) {
        extractor.selectTrack(i);
        return muxer.addTrack(extractor.getTrackFormat(i));
      }
    }
    return -1;
  }

  // Copies the selected track's samples up to untilUs and returns the last copied sample's time.
  private static long copySamples(MediaExtractor extractor, int track, MediaMuxer muxer, long untilUs) {
    ByteBuffer buffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    long lastUs = 0;
    while (track >= 0 && (info.size = extractor.readSampleData(buffer, 0)) >= 0
        && extractor.getSampleTime() <= untilUs) {
      lastUs = info.presentationTimeUs = extractor.getSampleTime();
      info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
          ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
      muxer.writeSampleData(track, buffer, info);
      extractor.advance();
    }
    return lastUs;
  }
}
