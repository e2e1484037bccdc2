// Stand-in for ML Kit's selfie segmenter (its model is not here): the confidence of each pixel is
// its brightness, so light figures on a dark frame count as the person. Closed segmenters and
// images under 32 pixels fail as ML Kit's do.
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Segmenter implements AutoCloseable {
    private boolean closed;

    public synchronized Task<SegmentationMask> process(InputImage image) {
        if (closed) {
            return Task.forException(new IllegalStateException("This detector is already closed!"));
        }
        if (image.getWidth() < 32 || image.getHeight() < 32) {
            return Task.forException(new IllegalArgumentException("InputImage width and height should be at least 32!"));
        }
        Bitmap bitmap = image.bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                buffer.putFloat(Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel))) / 255f);
            }
        }
        buffer.rewind();
        return Task.forResult(new SegmentationMask(buffer, width, height));
    }

    @Override
    public synchronized void close() {
        closed = true;
    }
}
