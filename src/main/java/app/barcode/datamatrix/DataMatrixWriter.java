/*
 * Encodes a string as an ECC 200 Data Matrix symbol and renders it as a BitMatrix. encode checks
 * the arguments and reads the optional shape and size hints. It then turns the text into
 * codewords, picks a symbol via SymbolInfo, appends error correction, and lets DefaultPlacement
 * arrange the codeword bits over the data area. placeCodewords builds the whole symbol from that
 * data area and the region edges, and scaleMatrix enlarges it by a whole-number factor, centred in
 * the requested size.
 */
package app.barcode.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.util.Map;

public final class DataMatrixWriter implements Writer {

    private static BitMatrix scaleMatrix(ByteMatrix input, int outWidth, int outHeight) {
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        int maxWidth = Math.max(outWidth, inputWidth);
        int maxHeight = Math.max(outHeight, inputHeight);
        // The factor is a whole number: the smaller of the two ratios. A requested dimension
        // smaller than the symbol makes its ratio 1. Example: a 10x10 symbol requested at 35x30
        // gives scale min(3, 3) = 3, left (35 - 30) / 2 = 2 and top 0.
        int scale = Math.min(maxWidth / inputWidth, maxHeight / inputHeight);
        int left = (maxWidth - inputWidth * scale) / 2;
        int top = (maxHeight - inputHeight * scale) / 2;

        BitMatrix output;
        // If either requested dimension is below the symbol's, the output is the symbol at one
        // pixel per module with no margin, so a 0x0 request yields the bare symbol.
        if (outHeight >= inputHeight && outWidth >= inputWidth) {
            output = new BitMatrix(outWidth, outHeight);
        } else {
            output = new BitMatrix(inputWidth, inputHeight);
            top = 0;
            left = 0;
        }
        output.clear();
        // Each input module becomes a scale-by-scale block, so the output coordinates advance by
        // scale for every input step.
        for (int inputY = 0, outputY = top; inputY < inputHeight; inputY++, outputY += scale) {
            for (int inputX = 0, outputX = left; inputX < inputWidth; inputX++, outputX += scale) {
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, scale, scale);
                }
            }
        }
        return output;
    }

    private static BitMatrix placeCodewords(DefaultPlacement placement, SymbolInfo symbolInfo, int width, int height) {
        // Copy the data bits into the full symbol, framing each data region with its alignment patterns
        int symbolWidth = symbolInfo.getSymbolDataWidth();
        int symbolHeight = symbolInfo.getSymbolDataHeight();

        // Each data region gains one edge row above and below it and one edge column on each side.
        // One 8x8 data region therefore becomes 10x10: a timing row, eight data rows and a solid
        // row.
        ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

        // matrixY runs ahead of y because edge rows are emitted between data rows; matrixX does
        // the same for edge columns within a row.
        int matrixY = 0;

        for (int y = 0; y < symbolHeight; y++) {
            // Fill the top edge with alternate 0 / 1
            int matrixX;
            // y % matrixHeight == 0 marks the first data row of a region, so its timing row is
            // written first, dark at even columns starting with column 0.
            if ((y % symbolInfo.matrixHeight) == 0) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    matrix.set(matrixX, matrixY, (x % 2) == 0);
                    matrixX++;
                }
                matrixY++;
            }
            matrixX = 0;
            for (int x = 0; x < symbolWidth; x++) {
                // Fill the left edge with full 1
                if ((x % symbolInfo.matrixWidth) == 0) {
                    matrix.set(matrixX, matrixY, true);
                    matrixX++;
                }
                matrix.set(matrixX, matrixY, placement.getBit(x, y));
                matrixX++;
                // Fill the right edge with alternate 0 / 1
                if ((x % symbolInfo.matrixWidth) == symbolInfo.matrixWidth - 1) {
                    // The right edge goes dark on even data rows and light on odd ones.
                    matrix.set(matrixX, matrixY, (y % 2) == 0);
                    matrixX++;
                }
            }
            matrixY++;
            // Fill the bottom edge with full 1
            if ((y % symbolInfo.matrixHeight) == symbolInfo.matrixHeight - 1) {
                matrixX = 0;
                for (int x = 0; x < symbolInfo.getSymbolWidth(); x++) {
                    matrix.set(matrixX, matrixY, true);
                    matrixX++;
                }
                matrixY++;
            }
        }

        return scaleMatrix(matrix, width, height);
    }

    /**
     * Encodes without hints.
     */
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {

        // Empty contents are rejected first, then any format other than DATA_MATRIX; null contents
        // fail here with a NullPointerException.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.DATA_MATRIX) {
            throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
        }

        // Zero is allowed; scaleMatrix then returns the symbol at one pixel per module.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + 'x' + height);
        }

        // Try to get force shape & min / max size
        SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
        Dimension minSize = null;
        Dimension maxSize = null;
        Object type;
        Object size;
        if (hints != null) {
            // Each hint is cast to its expected type, so a value of another type fails with
            // ClassCastException. Absent hints leave FORCE_NONE and no size limits.
            if ((type = hints.get(EncodeHintType.DATA_MATRIX_SHAPE)) != null) {
                shape = (SymbolShapeHint) type;
            }
            if ((size = hints.get(EncodeHintType.MIN_SIZE)) != null) {
                minSize = (Dimension) size;
            }
            if ((size = hints.get(EncodeHintType.MAX_SIZE)) != null) {
                maxSize = (Dimension) size;
            }
        }

        String bits = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);
        // The symbol size is matched to the codeword count under the same shape and size limits
        // the encoder used.
        SymbolInfo sinfo = SymbolInfo.lookup(bits.length(), shape, minSize, maxSize, true);
        // Appends error-correction codewords for the chosen symbol, so placement receives data and
        // check codewords together.
        String codewords = ErrorCorrection.encodeECC200(bits, sinfo);
        // Place the codewords into the symbol's data bits
        DefaultPlacement place = new DefaultPlacement(codewords, sinfo.getSymbolDataWidth(), sinfo.getSymbolDataHeight());
        // place() must run before placeCodewords reads bits through getBit.
        place.place();

        return placeCodewords(place, sinfo, width, height);
    }
    
}
