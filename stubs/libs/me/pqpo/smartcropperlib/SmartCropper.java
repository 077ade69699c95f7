// Stand-in for SmartCropper (com.github.pqpo:SmartCropper; no registry serves it): finds the four
// corners of a document in a picture, and crops a quadrangle out of a picture straightening its
// perspective. The scan looks for the largest region that stands out from the picture's border
// (a sheet on a table), in a downscaled grey copy thresholded by Otsu's method, and takes its
// extreme points as the corners.
package me.pqpo.smartcropperlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayDeque;

public class SmartCropper {

    private static final int SCAN_SIZE = 200;

    private SmartCropper() {
    }

    /**
     * The corners of the document in this picture: top left, top right, bottom right, bottom left.
     * Where no document stands out, the corners of the picture itself.
     */
    public static Point[] scan(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Point[] whole = {new Point(0, 0), new Point(width, 0), new Point(width, height), new Point(0, height)};
        float scale = Math.min(1f, (float) SCAN_SIZE / Math.max(width, height));
        int w = Math.max(1, Math.round(width * scale));
        int h = Math.max(1, Math.round(height * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (small != bitmap) {
            small.recycle();
        }

        int[] grey = new int[w * h];
        int[] histogram = new int[256];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
            histogram[grey[i]]++;
        }
        int threshold = otsu(histogram, pixels.length);

        // the document is the side of the threshold that the picture's border mostly is not
        int borderBright = 0;
        int borderCount = 0;
        for (int x = 0; x < w; x++) {
            borderBright += (grey[x] > threshold ? 1 : 0) + (grey[(h - 1) * w + x] > threshold ? 1 : 0);
            borderCount += 2;
        }
        for (int y = 0; y < h; y++) {
            borderBright += (grey[y * w] > threshold ? 1 : 0) + (grey[y * w + w - 1] > threshold ? 1 : 0);
            borderCount += 2;
        }
        boolean documentBright = borderBright * 2 < borderCount;

        boolean[] seen = new boolean[w * h];
        int bestSize = 0;
        int[] best = null;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < grey.length; start++) {
            if (seen[start] || (grey[start] > threshold) != documentBright) {
                continue;
            }
            // flood fill one region, keeping its extreme points along x+y and x-y
            int size = 0;
            int[] ext = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, 0, 0, 0, 0, 0, 0, 0, 0};
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int i = queue.poll();
                int x = i % w;
                int y = i / w;
                size++;
                if (x + y < ext[0]) { ext[0] = x + y; ext[4] = x; ext[5] = y; }
                if (x + y > ext[1]) { ext[1] = x + y; ext[8] = x; ext[9] = y; }
                if (x - y > ext[3]) { ext[3] = x - y; ext[6] = x; ext[7] = y; }
                if (x - y < ext[2]) { ext[2] = x - y; ext[10] = x; ext[11] = y; }
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && (grey[n] > threshold) == documentBright) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = ext;
            }
        }
        // a region under a twentieth of the picture is noise, not a document
        if (best == null || bestSize * 20 < w * h) {
            return whole;
        }
        float back = 1f / scale;
        return new Point[]{
                new Point(Math.round(best[4] * back), Math.round(best[5] * back)),
                new Point(Math.round((best[6] + 1) * back), Math.round(best[7] * back)),
                new Point(Math.round((best[8] + 1) * back), Math.round((best[9] + 1) * back)),
                new Point(Math.round(best[10] * back), Math.round((best[11] + 1) * back)),
        };
    }

    private static int otsu(int[] histogram, int total) {
        long sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += (long) i * histogram[i];
        }
        long sumBackground = 0;
        int weightBackground = 0;
        double bestVariance = -1;
        int threshold = 127;
        for (int t = 0; t < 256; t++) {
            weightBackground += histogram[t];
            if (weightBackground == 0) {
                continue;
            }
            int weightForeground = total - weightBackground;
            if (weightForeground == 0) {
                break;
            }
            sumBackground += (long) t * histogram[t];
            double meanBackground = (double) sumBackground / weightBackground;
            double meanForeground = (double) (sum - sumBackground) / weightForeground;
            double variance = (double) weightBackground * weightForeground
                    * (meanBackground - meanForeground) * (meanBackground - meanForeground);
            if (variance > bestVariance) {
                bestVariance = variance;
                threshold = t;
            }
        }
        return threshold;
    }

    /**
     * The quadrangle with these corners (top left, top right, bottom right, bottom left) cut out of
     * the picture and straightened into a rectangle as wide and high as its longer edges.
     */
    public static Bitmap crop(Bitmap bitmap, Point[] points) {
        if (points == null || points.length != 4) {
            throw new IllegalArgumentException("four crop points are needed");
        }
        Point tl = points[0], tr = points[1], br = points[2], bl = points[3];
        int width = (int) Math.max(Math.hypot(tr.x - tl.x, tr.y - tl.y), Math.hypot(br.x - bl.x, br.y - bl.y));
        int height = (int) Math.max(Math.hypot(bl.x - tl.x, bl.y - tl.y), Math.hypot(br.x - tr.x, br.y - tr.y));
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("the crop points enclose no area");
        }
        float[] src = {tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y};
        float[] dst = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 4)) {
            throw new IllegalArgumentException("the crop points do not form a quadrangle");
        }
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return out;
    }
}
