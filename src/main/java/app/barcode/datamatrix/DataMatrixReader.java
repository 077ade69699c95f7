/*
 * Decodes a Data Matrix symbol from a binarized image into a Result. With the PURE_BARCODE hint
 * present, extractPureBits treats the image as holding only an axis-aligned symbol and samples it
 * on a grid built from the black bounding box and the length of the first dark run. Without that
 * hint, the library Detector locates and samples the symbol. Either grid then goes to the shared
 * Decoder, and the decoded text, raw bytes, corner points and any byte segments or
 * error-correction level become the Result.
 */
package app.barcode.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;

import java.util.List;
import java.util.Map;

public final class DataMatrixReader implements Reader {

    /**
     * Used as the result points on the pure path, where no corners are located.
     */
    private static final ResultPoint[] EMPTY_SEGMENTS = new ResultPoint[0];

    /**
     * A single Decoder serves both paths and every call.
     */
    private final Decoder detector = new Decoder();
    
    private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

        int[] leftTopBlack = image.getTopLeftOnBit();
        int[] rightBottomBlack = image.getBottomRightOnBit();
        if (leftTopBlack == null || rightBottomBlack == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // The module size comes from the dark run that starts at the top-left dark pixel. Width
        // and height count pixels inclusively, so dark pixels at x 10 and x 49 span 40.
        int moduleSize = findModuleSize(leftTopBlack, image);
        int matrixWidth = rightBottomBlack[0] - leftTopBlack[0] + 1;
        int matrixHeight = rightBottomBlack[1] - leftTopBlack[1] + 1;
        // Integer division drops any remainder: a 42-pixel span with 4-pixel modules gives 10
        // modules, and the last two pixels are never sampled.
        matrixWidth /= moduleSize;
        matrixHeight /= moduleSize;
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Half a module shifts each sample to the middle of its module. With the top-left dark
        // pixel at (10,10) and 4-pixel modules, samples fall at 12, 16, 20 and so on on both axes.
        int nudge = moduleSize / 2;
        int top = leftTopBlack[1] + nudge;
        int left = leftTopBlack[0] + nudge;

        BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
        for (int y = 0; y < matrixHeight; y++) {
            int iOffset = top + y * moduleSize;
            for (int x = 0; x < matrixWidth; x++) {
                if (image.get(left + x * moduleSize, iOffset)) {
                    bits.set(x, y);
                }
            }
        }
        return bits;
    }
    
    private static int findModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
      
        int width = image.getWidth();
        // Walks right along the top row while pixels stay dark. The run length is taken as the
        // module size, so the first module must be dark and the next one light.
        int x = leftTopBlack[0];
        int y = leftTopBlack[1];
        while (x < width && image.get(x, y)) {
            x++;
        }
        // A run that reaches the right edge has no light pixel to end it, so no size can be
        // measured.
        if (x == width) {
            throw NotFoundException.getNotFoundInstance();
        }
        
        int moduleSize = x - leftTopBlack[0];
        if (moduleSize == 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        return moduleSize;
    }

    @Override
    public void reset() {
        // do nothing
    }

    /**
     * Decodes without hints.
     */
    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the key matters; its value is never read.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = extractPureBits(image.getBlackMatrix());
            decoderResult = detector.decode(bits);
            points = EMPTY_SEGMENTS;
        } else {
            DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
            decoderResult = detector.decode(detectorResult.getBits());
            points = detectorResult.getPoints();
        }

        // The metadata below is added only when the decoder supplied it, so callers must allow
        // either key to be absent.
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points,
                BarcodeFormat.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }
    
}
