/*
 * Renders text as a PDF417 symbol. encode checks the format and turns the hints into encoder
 * settings. encodeScaled builds the barcode, turns it 90 degrees when its shape disagrees with the
 * requested one, and picks the largest whole scale that fits. toBitMatrix then copies the bytes
 * into a BitMatrix with a blank margin on every side.
 */
package pdf417;

import common.BitMatrix;
import core.BarcodeFormat;
import core.EncodeHintType;
import core.Writer;
import core.WriterException;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.Map;

import pdf417.encoder.Compaction;
import pdf417.encoder.Dimensions;
import pdf417.encoder.PDF417;

/**
 * This object renders a PDF417 code as a {@link BitMatrix}.
 */
public final class PDF417Writer implements Writer {

    /**
     * Copies the byte matrix into a BitMatrix surrounded by the given margin.
     */
    private static BitMatrix toBitMatrix(byte[][] input, int margin) {
        BitMatrix output = new BitMatrix(input[0].length + (margin * 2), input.length + (margin * 2));
        output.clear();
        // Input rows are written from the bottom up: with margin 30 and 10 rows the output is 70
        // high, row 0 lands at y 39 and row 9 at y 30.
        for (int y = output.getHeight() - margin - 1, iInput = 0; iInput < input.length; y--, iInput++) {
            byte[] inputY = input[iInput];
            for (int x = 0; x < input[0].length; x++) {
                // Zero is white in the byte matrix
                if (inputY[x] == 1) {
                    output.set(x + margin, y);
                }
            }
        }
        return output;
    }

    /**
     * Encodes the contents and scales the matrix to fit the requested size.
     */
    private static BitMatrix encodeScaled(PDF417 encoder, String contents, int errorCorrection, int width, int height,
            int margin) throws WriterException {

        encoder.generateBarcodeLogic(contents, errorCorrection);

        byte[][] matrix = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);

        // Depending on requested dimensions rotate 90 degrees
        boolean rotated = false;
        // Rotates when a portrait request (height > width) meets a matrix with more columns than
        // rows, or the reverse. For example, width 200, height 400 and a matrix of 100 columns by
        // 40 rows leads to a rotation.
        if ((height > width) != (matrix[0].length < matrix.length)) {
            matrix = rotate(matrix);
            rotated = true;
        }

        // Determine the scale
        int scaleX = width / matrix[0].length;
        int scaleY = height / matrix.length;
        int scale = Math.min(scaleX,  scaleY);

        if (scale > 1) {
            // Rebuilds the matrix at the chosen scale with the same 1:4 factor ratio as the first
            // pass, so scale 3 asks for 3 and 12. It then rotates again if the first pass did.
            byte[][] matrixScaledY = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale << 2);
            if (rotated) {
                matrixScaledY = rotate(matrixScaledY);
            }
            return toBitMatrix(matrixScaledY, margin);
        }

        // With scale 0 or 1 the unscaled matrix is used, so a request smaller than the symbol
        // yields output larger than asked.
        return toBitMatrix(matrix, margin);
    }

    /**
     * Rotates the matrix 90 degrees.
     */
    private static byte[][] rotate(byte[][] input) {
        // The output is columns by rows: each input cell [y][x] moves to [x][rows − 1 − y], a
        // clockwise turn, so in a 2-row input cell [0][0] goes to [0][1].
        byte[][] result = (byte[][]) Array.newInstance(byte.class, input[0].length, input.length);
        for (int y = 0; y < input.length; y++) {
            int yOutput = input.length - y - 1;
            for (int x = 0; x < input[0].length; x++) {
                result[x][yOutput] = input[y][x];
            }
        }
        return result;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                                 Map<EncodeHintType,?> hints) throws WriterException {

        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }

        PDF417 encoder = new PDF417();
        int margin = 30;
        int errorCorrectionLevel = 2;

        // Hint values are read through toString and parsed, so strings and typed values both work,
        // except the dimensions hint, which must be a Dimensions object. Bad numbers throw
        // NumberFormatException, and unknown charset or compaction names throw as well.
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
            }
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
                encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
            }
        }

        return encodeScaled(encoder, contents, errorCorrectionLevel, width, height, margin);
    }
}
