/*
 * Receives each raw preview frame from Preview and the preview size the camera settles on.
 */
package org.oblenex;

import android.content.Context;
import android.hardware.Camera;

public interface VideoFrameCallback {
    public void notifyVideoFrame(byte[] data, Camera camera, Context con);

    public void notifyResolution(int width, int height);

}
