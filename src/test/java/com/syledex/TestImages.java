package com.syledex;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

/** Frames and results for the SDK tests. */
final class TestImages {
    static final int WIDTH = 640;
    static final int HEIGHT = 480;
    /** Where qrFrame puts the code: a square at (LEFT, TOP) of SIZE pixels. */
    static final int LEFT = 220, TOP = 140, SIZE = 200;

    private TestImages() {
    }

    /** An NV21 frame, white, with a QR code of text in its middle. */
    static Syledex.BKImage qrFrame(String text) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    if (matrix.get(x, y)) nv21[(TOP + y) * WIDTH + LEFT + x] = 0;
                }
            }
        } catch (WriterException e) {
            throw new AssertionError(e);
        }
        return new Syledex.BKImage(nv21, WIDTH, HEIGHT);
    }

    /** A result as the decoder reports the code of qrFrame. */
    static Syledex.Result result(String text) {
        Syledex.Result result = new Syledex.Result();
        result.textualData = text;
        result.barcodeTypeName = "QR";
        result.location = new Syledex.BKLocation();
        result.location.points = new Syledex.BKPoint[]{
                new Syledex.BKPoint(LEFT, TOP), new Syledex.BKPoint(LEFT + SIZE, TOP),
                new Syledex.BKPoint(LEFT + SIZE, TOP + SIZE), new Syledex.BKPoint(LEFT, TOP + SIZE)};
        return result;
    }
}
