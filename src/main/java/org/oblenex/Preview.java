/*
 * Opens an Android camera when the surface is created, configures its preview size and frame rate
 * once the surface reports a size, and hands every preview frame to a VideoFrameCallback. Callers
 * set the camera id, the requested width and height, the build string and the callback before the
 * surface appears, because surfaceCreated and surfaceChanged read those fields. A null camera
 * field lets surfaceCreated open a camera, and a null parameters field lets surfaceChanged
 * configure and start it. stopPreview clears both, so the next surface cycle reopens the camera.
 */
package org.oblenex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    SurfaceHolder mHolder;
    public Camera camera = null;
    Context con = null;
    /**
     * Starts true, so getPreviewStatus reports success before any surface exists; only a failure
     * in surfaceCreated sets it false, and the next successful open sets it back.
     */
    private boolean isPreviewCreatedSuccessfully = true;
    Camera.Parameters parameters = null;
    private VideoFrameCallback frameCallback;
    /**
     * Requested preview size, 320x240 by default; surfaceChanged overwrites both with 320x240 when
     * the camera does not keep the requested size, so a later reopen asks for 320x240 too.
     */
    private int width = 320;
    private int height = 240;
    /**
     * With more than one camera on API 9 or later this id is passed to Camera.open; otherwise the
     * default camera opens and the id only goes into the "camera-id" parameter.
     */
    private int cameraid = 1;

    private int preview_width = 0;
    private int preview_height = 0;
    private String build_version;

    public Preview(Context context) {
        super(context);
        this.con = context;
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {

        Log.d("SCALE", "surface created");

        try {
            // An already open camera is left as it is, so a surface recreated without stopPreview
            // keeps the current camera and settings.
            if (camera == null) {
                // local parameters; the field stays null so surfaceChanged configures the camera
                Camera.Parameters parameters = null;

                // Camera.getNumberOfCameras and Camera.open(int) exist only from API level 9, so
                // older versions open the default camera.
                if (Integer.parseInt(Build.VERSION.SDK) > 8) {
                    if (Camera.getNumberOfCameras() > 1) {
                        Log.i("orientation", "surfaceCreated 1");
                        camera = Camera.open(cameraid);
                        // Display rotation is 270 only for camera 0 on a build string containing
                        // "Nexus", and 90 in every other case; a null build string gives 90.
                        if ((cameraid == 0) && build_version != null && (build_version.contains("Nexus"))) {
                            camera.setDisplayOrientation(270);
                        } else {
                            camera.setDisplayOrientation(90);
                        }
                        parameters = camera.getParameters();
                        parameters.set("orientation", "portrait");
                        parameters.setRotation(90);
                    } else {
                        Log.i("orientation", "surfaceCreated 2");
                        if (Camera.getNumberOfCameras() == 1)
                            camera = Camera.open(0);
                        else
                            camera = Camera.open();
                        parameters = camera.getParameters();
                        parameters.set("camera-id", cameraid);
                    }
                } else {
                    camera = Camera.open();
                    parameters = camera.getParameters();
                    parameters.set("camera-id", cameraid);
                }
                // Nothing here checks the size the camera accepts; a refused one is left to
                // surfaceChanged, which applies it again and falls back.
                parameters.setPreviewFrameRate(15);
                parameters.setPreviewSize(width, height);
                try {
                    camera.setParameters(parameters);
                } catch (RuntimeException refused) {
                }
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);

                System.out.println("****** Preview Size W:" + camera.getParameters().getPreviewSize().width);
                System.out.println("****** Preview Size H:" + camera.getParameters().getPreviewSize().height);
                // These record the requested size, not the camera's; surfaceChanged later replaces
                // them with the reported size.
                setpreviewWidth(width);
                setPreviewHeigth(height);
                if (frameCallback == null)
                    System.out.println("frameCallback " + frameCallback);
                isPreviewCreatedSuccessfully = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isPreviewCreatedSuccessfully = false;
            Log.d("CAM", "exception 1 " + e);
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }

    }

    public void setpreviewWidth(int p_width) {
        this.preview_width = p_width;
    }

    public void setPreviewHeigth(int p_height) {
        this.preview_height = p_height;
    }

    public int getPreviewWidth() {
        return this.preview_width;
    }

    public int getPreviewHeight() {
        return this.preview_height;
    }

    public boolean getPreviewStatus() {
        return isPreviewCreatedSuccessfully;
    }

    public void setCameraid(int cameraid) {
        this.cameraid = cameraid;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBuildVersion(String build_version) {
        this.build_version = build_version;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void setVideoFrameCallback(VideoFrameCallback frameCallback) {
        this.frameCallback = frameCallback;

    }

    /**
     * The format and the w and h surface size are not used; the preview size always comes from the
     * width and height fields.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {

            Log.d("SCALE", "surface changed");

            // The parameters field is set only here and cleared by stopPreview, so this block runs
            // once per opened camera; later surface changes are not reconfigured. A null camera
            // ends in the catch below.
            if (parameters == null) {
                Log.d("SCALE", "camera " + camera);
                parameters = camera.getParameters();
                Log.d("SCALE", " camera size width and height -->USer W" + width + " USer H" + height + "Frame rate"
                        + parameters.getPreviewFrameRate());

                parameters.setPreviewFrameRate(15);
                Log.d("SCALE", "Frame Rate is" + parameters.getPreviewFrameRate());
                parameters.setPreviewSize(width, height);
                try {
                    camera.setParameters(parameters);
                } catch (RuntimeException refused) {
                    // the camera keeps its own size, so the fallback below runs
                }

                Log.d("SCALE", "Surface Changed Camera W" + camera.getParameters().getPreviewSize().width
                        + " Camera H" + camera.getParameters().getPreviewSize().height);
                Log.d("SCALE", "USer W" + width + " USer H" + height);

                camera.startPreview();

                // fall back to 320x240 when the requested size was not accepted
                if (camera.getParameters().getPreviewSize().width != width
                        || camera.getParameters().getPreviewSize().height != height) {
                    this.width = 320;
                    this.height = 240;
                    parameters.setPreviewSize(width, height);
                    // Unlike the first attempt, a refusal here is not caught locally: it reaches
                    // the outer catch, and the recording of the preview size and notifyResolution
                    // below are skipped.
                    camera.setParameters(parameters);
                    Log.d("SCALE", "Forcing W" + width + " USer H" + height);
                    camera.stopPreview();
                    camera.setPreviewDisplay(holder);
                    camera.setPreviewCallback(this);
                    camera.startPreview();
                }
                // These record the size the camera reports, the one notifyResolution reports.
                setpreviewWidth(camera.getParameters().getPreviewSize().width);
                setPreviewHeigth(camera.getParameters().getPreviewSize().height);
                // A callback must be set by now; a null one throws here and the outer catch
                // swallows it after the preview size has been recorded.
                frameCallback.notifyResolution(camera.getParameters().getPreviewSize().width, camera.getParameters()
                        .getPreviewSize().height);
            }
        } catch (Exception e) {
            Log.d("CAM", "exception 2 " + e);
            e.printStackTrace();
        }
    }

    /**
     * Among supported sizes no wider than width and no taller than height, returns the one with
     * the smallest area, keeping the earlier on a tie, or null when none fits. Example: with
     * 640x480, 320x240 and 176x144 supported and a 320x240 limit, the last two fit and 176x144
     * wins, since 25344 is less than 76800.
     */
    private Camera.Size getLeastPreviewSize(int width, int height, Camera.Parameters parameters) {

        Log.d("SCALE", "came to getLeast Preview size");

        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if ((size.width <= width) && (size.height <= height)) {
                if (result == null) {
                    result = size;
                } else {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;

                    if (newArea < resultArea)
                        result = size;
                }
            }

        }

        return result;
    }

    public void stopPreview() {
        try {
            if (camera != null) {
                // The callback is cleared before stopping so no frame reaches frameCallback after
                // release; the null camera lets surfaceCreated open it again, and the null
                // parameters let the next surfaceChanged configure and start it.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
                parameters = null;
                Log.d("SCALE", "stop preview caled");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        frameCallback.notifyVideoFrame(data, camera, con);
    }

    public VideoFrameCallback getVideoFrameCallback() {
        return frameCallback;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Draws red text whose baseline starts at the canvas centre, so the word begins at the
        // centre rather than being centred on it.
        Paint p = new Paint();
        p.setColor(Color.RED);
        canvas.drawText("PREVIEW", canvas.getWidth() / 2, canvas.getHeight() / 2, p);
    }

    public void changeOrientation_Nexus(int orientation) {
        // Needs an open camera: called after stopPreview or a failed open, the null camera field
        // throws NullPointerException to the caller.
        camera.setDisplayOrientation(orientation);
        Log.i("orientation", "changeOrientation" + orientation);
    }
}
