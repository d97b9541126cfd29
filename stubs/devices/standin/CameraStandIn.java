package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Stand-in for the phone's camera (a device), on Robolectric's camera shadow. show(text) puts a
 * back camera in the phone that looks at a QR code of text: while it previews, it feeds NV21
 * frames of that code to the preview callback. Without show(text) the phone has no camera.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    private static String sText;

    public static void show(String text) {
        reset();
        sText = text;
        if (text != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            addCameraInfo(0, info);
        }
    }

    @Resetter
    public static void reset() {
        sText = null;
        clearCameraInfo();
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        Camera.Size size = getParameters().getPreviewSize();
        feedFrame(nv21(sText, size.width, size.height));
    }

    /**
     * Unlike a real camera, every frame is the same bytes, and frames reach the preview callback
     * only while the main looper runs, one per 100 ms; they stop once preview stops or the camera
     * is released.
     */
    private void feedFrame(byte[] frame) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isPreviewing() && !isReleased()) {
                invokePreviewCallback(frame);
                feedFrame(frame);
            }
        }, 100);
    }

    /**
     * A frame of the QR code of text: its luminance plane, then a neutral chroma plane.
     */
    private static byte[] nv21(String text, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        try {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
