/*
 * Runs the scan loop. The constructor sets the ZXing hints, starts a background decode thread,
 * starts preview and asks for one frame. That frame reaches decodeHandler on the decode thread.
 * There decode either posts DECODE_SUCCEEDED, with the Result and a greyscale bitmap, or
 * DECODE_FAILED to this handler on the thread that built it. Failure asks for the next frame;
 * success hands off to activity.handleDecode and asks for no more. CameraManager must be
 * initialised and opened before construction, and quit ends the loop.
 */
package com.melvera.redkangaroo.family.decode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.melvera.redkangaroo.family.activity.CaptureActivity;
import com.melvera.redkangaroo.family.camera.CameraManager;
import com.melvera.redkangaroo.family.view.ViewfinderResultPointCallback;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 扫码：预览帧交给解码线程，解出的结果连同图像交给界面；解不出就取下一帧
 */
public final class CaptureHandler extends Handler {

    /**
     * DECODE goes to decodeHandler; the two result codes go to this handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final String BARCODE_BITMAP = "barcode_bitmap";

    private final CaptureActivity activity;
    /**
     * Hints are set on the constructing thread before the decode thread starts; after that the
     * reader is used only on the decode thread.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;

    /** decodeFormats 或 characterSet 为 null 时不限定 */
    public CaptureHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Lets the viewfinder draw candidate points while a frame is still being decoded.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
                new ViewfinderResultPointCallback(activity.getViewfinderView()));
        reader.setHints(hints);
        decodeThread.start();
        // Bound to the decode thread's looper, so decoding never blocks the thread that owns this
        // handler.
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        // Preview must be running first, since requestPreviewFrame ignores calls while it is
        // stopped.
        CameraManager.getInstance().startPreview();
        requestDecode();
    }

    private void requestDecode() {
        CameraManager.getInstance().requestPreviewFrame(decodeHandler, DECODE);
        activity.drawViewfinder();
    }

    /** 在解码线程上 */
    private void decode(byte[] data, int width, int height) {
        // The crop covers the whole frame, unmirrored; only the first width*height bytes, the Y
        // plane of the NV21 frame, are read as luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Message message = obtainMessage(DECODE_SUCCEEDED, result);
            Bundle bundle = new Bundle();
            bundle.putParcelable(BARCODE_BITMAP, greyscale(source));
            message.setData(bundle);
            message.sendToTarget();
        } catch (ReaderException e) {
            // ReaderException covers no code found as well as checksum and format errors; each
            // just triggers another frame.
            sendEmptyMessage(DECODE_FAILED);
        } finally {
            // Clears state the reader built for this frame so the next frame starts fresh.
            reader.reset();
        }
    }

    private static Bitmap greyscale(PlanarYUVLuminanceSource source) {
        byte[] luminance = source.getMatrix();
        int[] pixels = new int[luminance.length];
        for (int i = 0; i < pixels.length; i++) {
            // The & 0xFF undoes sign extension, and multiplying by 0x010101 copies the value into
            // red, green and blue: a luminance byte of 0x80 gives 0xFF808080.
            pixels[i] = 0xFF000000 | (luminance[i] & 0xFF) * 0x010101;
        }
        return Bitmap.createBitmap(pixels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == DECODE_SUCCEEDED) {
            // The bitmap is the raw frame in camera orientation and is not turned for portrait.
            activity.handleDecode((Result) message.obj, (Bitmap) message.getData().getParcelable(BARCODE_BITMAP));
        } else if (message.what == DECODE_FAILED) {
            requestDecode();
        }
    }

    public void quit() {
        CameraManager.getInstance().stopPreview();
        decodeThread.quit();
        // Results that the decode thread has already queued are removed, so handleDecode is not
        // called after quit.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
