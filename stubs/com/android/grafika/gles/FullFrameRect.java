/*
 * Stand-in for Grafika's FullFrameRect (outside code that no registry serves), written from this
 * project's callers: a full-frame rectangle that draws with the given program.
 */
package com.android.grafika.gles;

public class FullFrameRect {

  private final Texture2dProgram mProgram;

  public FullFrameRect(Texture2dProgram program) {
    mProgram = program;
  }
}
