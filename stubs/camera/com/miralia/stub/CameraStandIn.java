/*
 * Finds the armed decode through BarcodeView's private decodeMode and callback fields by
 * reflection, so show throws if those fields are absent. No camera frame is ever read, only an
 * image it draws itself.
 */
package com.miralia.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.lang.reflect.Field;

/**
 * Stand-in for the camera, a device that is not rebuilt here. The preview does not run under
 * Robolectric, so this does what the camera and zxing's decoder would do together: it draws the
 * text as a real QR image, decodes that image with zxing, and hands the result to the
 * BarcodeCallback the scanner armed (decodeSingle), ending a single decode as BarcodeView does.
 */
public final class CameraStandIn {

    private CameraStandIn() {
    }

    /** Holds a QR code with this text before the scanner; false when no decode is armed. */
    public static boolean show(BarcodeView view, String text) throws Exception {
        Field modeField = BarcodeView.class.getDeclaredField("decodeMode");
        Field callbackField = BarcodeView.class.getDeclaredField("callback");
        modeField.setAccessible(true);
        callbackField.setAccessible(true);
        String mode = String.valueOf(modeField.get(view));
        BarcodeCallback callback = (BarcodeCallback) callbackField.get(view);
        if (mode.equals("NONE") || callback == null) {
            return false;
        }
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Result decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels))));
        callback.barcodeResult(new BarcodeResult(decoded, null));
        if (mode.equals("SINGLE")) {
            view.stopDecoding();
        }
        return true;
    }
}
