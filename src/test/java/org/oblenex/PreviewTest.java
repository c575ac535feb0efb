package org.oblenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    Activity activity;
    List<String> events = new ArrayList<>();
    List<byte[]> frames = new ArrayList<>();
    VideoFrameCallback callback = new VideoFrameCallback() {
        public void notifyVideoFrame(byte[] data, Camera camera, Context con) {
            assertSame(activity, con);
            frames.add(data);
            events.add("frame");
        }

        public void notifyResolution(int width, int height) {
            events.add(width + "x" + height);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void start(Preview preview) {
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
    }

    @Test
    public void framesReachTheCallbackAgainAfterStopAndRestart() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        Preview preview = new Preview(activity);
        preview.setVideoFrameCallback(callback);
        preview.setWidth(640);
        preview.setHeight(480);
        start(preview);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ShadowCamera camera = shadowOf(preview.camera);
        assertTrue(camera.isPreviewing());
        assertEquals(15, preview.camera.getParameters().getPreviewFrameRate());
        assertEquals(640, preview.getPreviewWidth());
        assertEquals(480, preview.getPreviewHeight());
        byte[] frame = new byte[640 * 480 * 3 / 2];
        camera.invokePreviewCallback(frame);
        assertEquals(List.of("640x480", "frame"), events);
        assertSame(frame, frames.get(0));

        preview.stopPreview();
        assertTrue(camera.isReleased());
        assertNull(preview.camera);
        start(preview);
        shadowOf(preview.camera).invokePreviewCallback(frame);
        assertEquals(List.of("640x480", "frame", "640x480", "frame"), events);
    }

    @Test
    public void successfulOpenAfterFailureReportsTrue() {
        Preview preview = new Preview(activity) {
            boolean failed;

            @Override
            public void setpreviewWidth(int p_width) {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("open failed");
                }
                super.setpreviewWidth(p_width);
            }
        };
        preview.surfaceCreated(preview.getHolder());
        assertFalse(preview.getPreviewStatus());
        assertNull(preview.camera);
        preview.surfaceCreated(preview.getHolder());
        assertTrue(preview.getPreviewStatus());
    }

    @Test
    public void labelIsDrawnInRed() {
        Preview preview = new Preview(activity);
        Canvas canvas = new Canvas();
        preview.draw(canvas);
        assertEquals("PREVIEW", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertEquals(Color.RED, shadowOf(canvas).getDrawnTextEvent(0).paint.getColor());
    }
}
