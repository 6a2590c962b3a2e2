/*
 * Stand-in for Grafika's Texture2dProgram (outside code that no registry serves), written from
 * this project's callers: builds a GL program that draws a 2D texture. A GL context must be current.
 */
package com.android.grafika.gles;

import android.opengl.GLES20;

public class Texture2dProgram {

  public enum ProgramType {
    TEXTURE_2D
  }

  private static final String VERTEX_SHADER =
      "uniform mat4 uMVPMatrix;\n"
          + "attribute vec4 aPosition;\n"
          + "attribute vec2 aTextureCoord;\n"
          + "varying vec2 vTextureCoord;\n"
          + "void main() {\n"
          + "  gl_Position = uMVPMatrix * aPosition;\n"
          + "  vTextureCoord = aTextureCoord;\n"
          + "}\n";

  private static final String FRAGMENT_SHADER_2D =
      "precision mediump float;\n"
          + "uniform sampler2D sTexture;\n"
          + "varying vec2 vTextureCoord;\n"
          + "void main() {\n"
          + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
          + "}\n";

  final int mProgram;

  /**
   * Unlike Grafika, which picks a fragment shader by type, this stub ignores the type.
   */
  public Texture2dProgram(ProgramType programType) {
    mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
  }

  /**
   * Compile and link status go unchecked, unlike Grafika, which returns 0 on failure.
   */
  static int createProgram(String vertexSource, String fragmentSource) {
    int program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
    GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
    GLES20.glLinkProgram(program);
    return program;
  }

  private static int compile(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    return shader;
  }
}
