// Stand-in for ML Kit's InputImage (not served here): a bitmap and its rotation.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * fromBitmap takes any rotationDegrees here, whereas ML Kit throws IllegalArgumentException for
 * values other than 0, 90, 180 and 270.
 */
public final class InputImage {
    public final Bitmap bitmap;
    public final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
