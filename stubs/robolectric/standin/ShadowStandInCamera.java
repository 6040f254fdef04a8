/*
 * Stand-in completing Robolectric's camera shadow (a device), plain, registered in
 * robolectric.properties: the parameters also list the supported colour effects, and takePicture
 * hands back a real JPEG of the picture size set, one solid colour per camera (0 green, 1 blue).
 * As a device does, it opens only the cameras it has, refuses parameters it does not support,
 * and takes a picture only while previewing, which stops the preview.
 */
package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class ShadowStandInCamera extends ShadowCamera {

    public static final int[] CAMERA_COLOURS = {0x2E8B3A, 0x2B50C8};

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= getNumberOfCameras()) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters parameters) {
        if (!parameters.getSupportedPictureSizes().contains(parameters.getPictureSize())
                || !supports(parameters.getSupportedFocusModes(), parameters.getFocusMode())
                || !supports(parameters.getSupportedFlashModes(), parameters.getFlashMode())
                || !supports(parameters.getSupportedColorEffects(), parameters.getColorEffect())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(parameters);
    }

    /** A value is supported when it is listed, or when none is set. */
    private static boolean supports(List<String> supported, String value) {
        return value == null || supported != null && supported.contains(value);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("effect-values") == null) {
            parameters.set("effect-values", "none,mono,negative,solarize,sepia,aqua");
            parameters.set("effect", "none");
        }
        return parameters;
    }

    /**
     * The shutter, raw and JPEG callbacks run on the calling thread before takePicture returns,
     * unlike Android's Camera, which posts them later to the opening thread's looper.
     */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        stopPreview();
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            Camera.Size size = getParameters().getPictureSize();
            BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(CAMERA_COLOURS[getLastOpenedCameraId() % CAMERA_COLOURS.length]));
            graphics.fillRect(0, 0, size.width, size.height);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
