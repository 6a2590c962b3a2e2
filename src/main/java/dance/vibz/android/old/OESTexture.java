package dance.vibz.android.old;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL texture name. init() makes an external OES texture that a SurfaceTexture feeds, and
 * init(Bitmap) uploads a bitmap as a 2D texture. Both need a current GL context.
 */
public class OESTexture {

  private int mTextureId;

  public int getTextureId() {
    return mTextureId;
  }

  public void init() {
    create(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
  }

  public void init(Bitmap bitmap) {
    create(GLES20.GL_TEXTURE_2D);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
  }

  private void create(int target) {
    int[] ids = new int[1];
    GLES20.glGenTextures(1, ids, 0);
    mTextureId = ids[0];
    GLES20.glBindTexture(target, mTextureId);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
  }
}
