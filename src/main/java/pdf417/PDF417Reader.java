/*
 * Finds and decodes PDF417 barcodes. decodeAll asks the Detector for every located symbol, each
 * given as an array of points. For each one it runs ScanningDecoder on the bits, using points 4 to
 * 7 and a codeword width range, and wraps the outcome in a Result with its error correction level
 * and any PDF417 metadata. decode calls decodeAll in single-symbol mode and returns only the first
 * result. The class keeps no state between calls.
 */
package pdf417;

import common.DecoderResult;
import core.BarcodeFormat;
import core.BinaryBitmap;
import core.ChecksumException;
import core.DecodeHintType;
import core.FormatException;
import core.NotFoundException;
import core.Reader;
import core.Result;
import core.ResultMetadataType;
import core.ResultPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pdf417.decoder.ScanningDecoder;
import pdf417.detector.Detector;
import pdf417.detector.DetectorResult;

/**
 * This implementation can detect and decode PDF417 codes in an image.
 */
public final class PDF417Reader implements Reader {

    /**
     * multiple is passed straight to Detector.detect; the result array keeps the order in which
     * the detector reported the symbols.
     */
    private static Result[] decodeAll(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple)
            throws NotFoundException, ChecksumException, FormatException {
        List<Result> results = new ArrayList<Result>();
        DetectorResult detectorResult = Detector.detect(image, hints, multiple);
        for (ResultPoint[] points : detectorResult.getPoints()) {
            DecoderResult decoderResult = ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5],
                    points[6], points[7], minWidth(points), maxWidth(points));
            Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points,
                    BarcodeFormat.PDF_417);
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            // The extra metadata is attached only when the decoder supplied one; getOther must
            // hold a PDF417ResultMetadata, or the cast throws ClassCastException.
            PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata) decoderResult.getOther();
            if (pdf417ResultMetadata != null) {
                result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
            }
            results.add(result);
        }

        return results.toArray(new Result[results.size()]);
    }

    /**
     * Takes the largest of four horizontal point distances, from the pairs 0–4, 6–2, 1–5 and 7–3.
     * The second and fourth are scaled by 17/18 in integer math, so a distance of 36 counts as 34.
     */
    private static int maxWidth(ResultPoint[] points) {
        return Math.max(Math.max(maxColumnDistance(points[0], points[4]), maxColumnDistance(points[6], points[2]) * 17 / 18),
                Math.max(maxColumnDistance(points[1], points[5]), maxColumnDistance(points[7], points[3]) * 17 / 18));
    }

    /**
     * A null point gives 0, which never exceeds a real distance, so that pair cannot raise the
     * maximum.
     */
    private static int maxColumnDistance(ResultPoint p1, ResultPoint p2) {
        if (p1 == null || p2 == null) {
            return 0;
        }
        return (int) Math.abs(p1.getX() - p2.getX());
    }

    private static int minWidth(ResultPoint[] points) {
        return Math.min(Math.min(minColumnDistance(points[0], points[4]), minColumnDistance(points[6], points[2]) * 17 / 18),
                Math.min(minColumnDistance(points[1], points[5]), minColumnDistance(points[7], points[3]) * 17 / 18));
    }

    /**
     * A null point gives Integer.MAX_VALUE so that, for the unscaled pairs, the missing pair
     * cannot become the minimum.
     */
    private static int minColumnDistance(ResultPoint p1, ResultPoint p2) {
        if (p1 == null || p2 == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.abs(p1.getX() - p2.getX());
    }

    @Override
    public void reset() {
        // nothing needs to be reset
    }

    /**
     * Locates and decodes a PDF417 code in the provided image.
     *
     * @param image The provided black and white image
     * @param hints optional hints to tell the detector how to behave
     * @return the first decoded result
     * @throws NotFoundException if a PDF417 code cannot be found,
     * @throws FormatException if a PDF417 cannot be decoded
     */
    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, ChecksumException, FormatException {
        Result[] result = decodeAll(image, hints, false);
        if (result == null || result.length == 0 || result[0] == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        return result[0];
    }

}
