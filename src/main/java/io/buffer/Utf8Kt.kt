package io.buffer

import dd.ByteSegmentSource
import dd.ReadableBuffer

private val HEX_DIGIT_CHARS = charArrayOf(
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',
)

val hexDigitChars
    get() = HEX_DIGIT_CHARS



/**
 * The second argument is used as a code point limit, not a byte count.
 */
internal fun utf16LengthOfPrefix(bs: ByteArray, bytes: Int): Int = validUtf8PrefixLength(bs, bytes)

internal fun hexDigitValue(c: Char): Int = parseHexDigit(c)


/**
 * Returns the number of UTF-16 chars taken by the first [codePointCount] code points of [s],
 * or the total if [s] has fewer. Returns -1 on malformed input or on a control character
 * (other than LF and CR) or a replacement character within that prefix.
 */
private fun validUtf8PrefixLength(s: ByteArray, codePointCount: Int): Int {
    var i = 0
    // sb counts UTF-16 chars. A code point at or above 0x10000 takes a surrogate pair.
    var sb = 0
    var codePoints = 0
    val size = s.size

    innerLoop@ while (i < size) {
        val b0 = s[i].toInt()

        if (b0 >= 0) {
            // 0xxxxxxx.
            if (codePoints++ == codePointCount) return sb
            if ((b0 != '\n'.code && b0 != '\r'.code && ((b0 in 0..0x1f) || (b0 in 0x7f..0x9f))) || b0 == 0xfffd) {
                // Control character other than LF or CR, or the replacement character.
                return -1
            }
            sb += (if (b0 < 0x10000) 1 else 2)
            i++
            while (i < size && s[i] >= 0) {
                // Process more ASCII bytes
                val b1 = s[i++].toInt()
                if (codePoints++ == codePointCount) return sb
                if ((b1 != '\n'.code && b1 != '\r'.code
                        && ((b1 in 0..0x1f) || (b1 in 0x7f..0x9f))) || b1 == 0xfffd) {
                    // Control character other than LF or CR, or the replacement character.
                    return -1
                }
                sb += (if (b1 < 0x10000) 1 else 2)
            }
            continue@innerLoop
        }

        // Bytes are sign-extended, so the lead pattern 110xxxxx shifted right by 5 gives -2. The
        // same holds for the 3- and 4-byte checks below.
        if (b0 shr 5 == -2) { // 110xxxxx. Two-byte sequence.
            if (size <= i + 1) {
                // Truncated sequence.
                return if (codePoints == codePointCount) sb else -1
            }
            val b1 = s[i + 1].toInt()
            if (b1 and 0xc0 != 0x80) {
                return if (codePoints == codePointCount) sb else -1
            }
            // The xor cancels the sign-extended marker bits. For "é" (C3 A9), -87 xor 0xf80 xor
            // (-61 shl 6) = 0xE9.
            val cp = b1 xor 0xf80 xor (b0 shl 6)
            if (cp < 0x80) {
                // Reject overlong encoding.
                return if (codePoints == codePointCount) sb else -1
            }
            if (codePoints++ == codePointCount) return sb
            if ((cp != '\n'.code && cp != '\r'.code
                    && ((cp in 0..0x1f) || (cp in 0x7f..0x9f))) || cp == 0xfffd) {
                // Control character other than LF or CR, or the replacement character.
                return -1
            }
            sb += (if (cp < 0x10000) 1 else 2)
            i += 2
        } else if (b0 shr 4 == -2) { // 1110xxxx. Three-byte sequence.
            if (size <= i + 2) {
                // Truncated sequence.
                return if (codePoints == codePointCount) sb else -1
            }
            val b1 = s[i + 1].toInt()
            if (b1 and 0xc0 != 0x80) {
                return if (codePoints == codePointCount) sb else -1
            }
            val b2 = s[i + 2].toInt()
            if (b2 and 0xc0 != 0x80) {
                return if (codePoints == codePointCount) sb else -1
            }
            // The constant cancels the sign and marker bits of all three bytes in the same way as
            // the two-byte case.
            val cp = 0x1fffe1f80.toInt() xor b2 xor (b1 shl 6) xor (b0 shl 12)
            if (cp < 0x800) {
                // Reject overlong encoding.
                return if (codePoints == codePointCount) sb else -1
            }
            if (cp in 0xd800..0xdfff) {
                // Reject partial UTF-16 surrogates.
                return if (codePoints == codePointCount) sb else -1
            }
            if (codePoints++ == codePointCount) return sb
            if ((cp != '\n'.code && cp != '\r'.code
                    && ((cp in 0..0x1f) || (cp in 0x7f..0x9f))) || cp == 0xfffd) {
                // Control character other than LF or CR, or the replacement character.
                return -1
            }
            sb += (if (cp < 0x10000) 1 else 2)
            i += 3
        } else if (b0 shr 3 == -2) { // 11110xxx. Four-byte sequence.
            if (size <= i + 3) {
                // Truncated sequence.
                return if (codePoints == codePointCount) sb else -1
            }
            val b1 = s[i + 1].toInt()
            if (b1 and 0xc0 != 0x80) {
                return if (codePoints == codePointCount) sb else -1
            }
            val b2 = s[i + 2].toInt()
            if (b2 and 0xc0 != 0x80) {
                return if (codePoints == codePointCount) sb else -1
            }
            val b3 = s[i + 3].toInt()
            if (b3 and 0xc0 != 0x80) {
                return if (codePoints == codePointCount) sb else -1
            }

            val cp = (0x381f80 xor b3 xor (b2 shl 6) xor (b1 shl 12)
                    xor (b0 shl 18))
            if (cp > 0x10ffff) {
                // Reject code points above the Unicode range.
                return if (codePoints == codePointCount) sb else -1
            }
            if (cp in 0xd800..0xdfff) {
                // Reject partial UTF-16 surrogates.
                return if (codePoints == codePointCount) sb else -1
            }
            // Any code point below 0x10000 fits in three bytes, so a four-byte form of it is
            // overlong.
            if (cp < 0x10000) {
                // Reject overlong encoding.
                return if (codePoints == codePointCount) sb else -1
            }

            if (codePoints++ == codePointCount) return sb
            if ((cp != '\n'.code && cp != '\r'.code
                    && ((cp in 0..0x1f) || (cp in 0x7f..0x9f))) || cp == 0xfffd) {
                // Control character other than LF or CR, or the replacement character.
                return -1
            }
            sb += (if (cp < 0x10000) 1 else 2)
            i += 4
        } else {
            // Not a valid UTF-8 lead byte.
            return if (codePoints == codePointCount) sb else -1
        }
    }
    // If the input holds fewer code points than the limit, the full UTF-16 length is returned.
    return sb
}

/**
 * Appends byteCount bytes of data, starting at offset, to the buffer.
 */
fun ByteSegmentSource.copyTo(buffer: ReadableBuffer, offset: Int, byteCount: Int) {
    buffer.write(data, offset, byteCount)
}

/** Returns the value of the hex digit `c`; accepts '0'-'9', 'a'-'f' and 'A'-'F'. */
private fun parseHexDigit(c: Char): Int {
    return when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $c")
    }
}
