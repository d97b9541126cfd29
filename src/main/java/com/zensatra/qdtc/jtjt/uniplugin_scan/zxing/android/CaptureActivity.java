/*
 * Shows a camera preview and reads QR codes from its frames or from a picture file, answering
 * through EventBus rather than an activity result. onCreate wires the album button and registers
 * for the preview surface. surfaceCreated then opens camera 0 and streams frames to
 * onPreviewFrame. releaseCamera runs from both surfaceDestroyed and onDestroy, and decode is
 * shared by preview frames and onChooseResult.
 */
package com.zensatra.qdtc.jtjt.uniplugin_scan.zxing.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ypy.eventbus.EventBus;
import com.zensatra.qdtc.jtjt.uniplugin_scan.ChooseEvent;
import com.zensatra.qdtc.jtjt.uniplugin_scan.CustomDialog;
import com.zensatra.qdtc.jtjt.uniplugin_scan.QRCodeEvent;
import com.zensatra.qdtc.jtjt.uniplugin_scan.R;

import java.io.IOException;

/**
 * The scan screen: camera preview, the "tips" extra and an album button. The first QR code found
 * in a preview frame is posted as QRCodeEvent and the screen closes; the album button posts
 * ChooseEvent and closes. A camera that can't be opened shows CustomDialog, whose button closes.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureActivity";

    private Camera mCamera;
    private Camera.Size mPreviewSize;
    /**
     * Set by the first successful decode, so frames still arriving before finish takes effect post
     * nothing more.
     */
    private boolean mDecoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        String tips = getIntent().getStringExtra("tips");
        // Without the extra, the layout's own text stays.
        if (tips != null) {
            ((TextView) findViewById(R.id.capture_tips)).setText(tips);
        }
        findViewById(R.id.capture_album).setOnClickListener(v -> {
            EventBus.getDefault().post(new ChooseEvent());
            finish();
        });
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCamera = openCamera();
        if (mCamera == null) {
            // The screen stays up under the dialog until its button is pressed; no preview starts,
            // so no frame is ever decoded.
            new CustomDialog(this, "提示", "无法打开相机，请检查相机权限", "确定", v -> finish()).show();
            return;
        }
        // The preview size fixes how onPreviewFrame reads each frame buffer.
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        // A failed setPreviewDisplay is only logged; the preview callback and the preview still
        // start.
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay failed", e);
        }
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mDecoded) {
            return;
        }
        // PlanarYUVLuminanceSource reads the first width × height bytes as luminance, which is the
        // Y plane of the camera's default NV21 preview format. The crop spans the whole frame and
        // is not mirrored, so a 640 × 480 preview uses the first 307200 bytes.
        String text = decode(new PlanarYUVLuminanceSource(data, mPreviewSize.width, mPreviewSize.height, 0, 0,
                mPreviewSize.width, mPreviewSize.height, false));
        if (text != null) {
            Log.d(TAG, "Preview frame decoded");
            mDecoded = true;
            EventBus.getDefault().post(new QRCodeEvent(text));
            finish();
        }
    }

    /**
     * Decodes the picture at path and posts QRCodeEvent with its text, or with null when the
     * picture can't be read or holds no QR code.
     */
    public static void onChooseResult(Activity activity, String path) {
        String text = null;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // getPixels fills row by row with stride width, so a 200 × 100 picture needs 20000
            // ints.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            text = decode(new RGBLuminanceSource(width, height, pixels));
        } else {
            Log.e(TAG, "Can't read picture " + path);
        }
        EventBus.getDefault().post(new QRCodeEvent(text));
    }

    private static String decode(LuminanceSource source) {
        try {
            // A new reader is made for each call, so no state carries between decodes. Not-found,
            // checksum and format failures are all ReaderException and give null.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * The first camera, or null when there is none or it can't be opened.
     */
    private static Camera openCamera() {
        if (Camera.getNumberOfCameras() == 0) {
            Log.e(TAG, "No camera");
            return null;
        }
        try {
            // Camera.open throws RuntimeException when the camera is in use or access is refused,
            // for example without camera permission.
            return Camera.open(0);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera open failed", e);
            return null;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The preview callback is cleared first so no frame reaches onPreviewFrame after
            // release. Setting mCamera to null makes the second of surfaceDestroyed and onDestroy
            // a no-op.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
