package com.pelmetia.pelmetia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelmetia.pelmetia.HttpRequest;

import java.io.IOException;

public class BitmapHelper {

    /**
     * Downloads an image and scales it to fit within maxWidth x maxHeight. Returns null when the
     * server answers with an error or the data is not an image.
     */
    public static Bitmap fetchAndRescaleBitmap(String uri, int maxWidth, int maxHeight) throws IOException {
        try {
            HttpRequest request = HttpRequest.get(uri);
            if (!request.ok()) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(request.stream());
            return bitmap == null ? null : scaleBitmap(bitmap, maxWidth, maxHeight);
        } catch (HttpRequest.HttpRequestException e) {
            // Unwraps the IOException that HttpRequestException carries, so callers see only
            // IOException.
            throw e.getCause();
        }
    }

    /**
     * Scales the bitmap, keeping its aspect ratio, to fit within maxWidth x maxHeight.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        // 1000x500 into 200x200: the factor is min(0.2, 0.4) = 0.2, giving 200x100. Smaller images
        // are scaled up.
        double scaleFactor = Math.min((double) maxWidth / src.getWidth(), (double) maxHeight / src.getHeight());
        // false turns off filtering while scaling.
        return Bitmap.createScaledBitmap(src, (int) (src.getWidth() * scaleFactor),
                (int) (src.getHeight() * scaleFactor), false);
    }
}
