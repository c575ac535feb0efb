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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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

    /** A camera that, like a device, hands out copies of its parameters and refuses sizes but 320x240. */
    @Implements(Camera.class)
    public static class ShadowRefusingCamera extends ShadowCamera {
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ClassParameter.from(Camera.class, null));
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            if (parameters.getPreviewSize().width != 320) {
                throw new RuntimeException("setParameters failed");
            }
            super.getParameters().unflatten(parameters.flatten());
        }
    }

    @Test
    @Config(shadows = ShadowRefusingCamera.class)
    public void refusedSizeFallsBackTo320x240() {
        Preview preview = new Preview(activity);
        preview.setVideoFrameCallback(callback);
        preview.setWidth(1280);
        preview.setHeight(720);
        start(preview);
        assertTrue(shadowOf(preview.camera).isPreviewing());
        assertEquals(List.of("320x240"), events);
        assertEquals(240, preview.getPreviewHeight());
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
