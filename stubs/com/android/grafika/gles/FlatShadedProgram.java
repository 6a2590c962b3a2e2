/*
 * Stand-in for Grafika's FlatShadedProgram (outside code that no registry serves), written from
 * this project's callers: builds a GL program that fills with one colour. A GL context must be
 * current.
 */
package com.android.grafika.gles;

public class FlatShadedProgram {

  private static final String VERTEX_SHADER =
      "uniform mat4 uMVPMatrix;\n"
          + "attribute vec4 aPosition;\n"
          + "void main() {\n"
          + "  gl_Position = uMVPMatrix * aPosition;\n"
          + "}\n";

  private static final String FRAGMENT_SHADER =
      "precision mediump float;\n"
          + "uniform vec4 uColor;\n"
          + "void main() {\n"
          + "  gl_FragColor = uColor;\n"
          + "}\n";

  final int mProgram;

  public FlatShadedProgram() {
    mProgram = Texture2dProgram.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
  }
}
