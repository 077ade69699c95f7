package io.buffer

import dd.ByteUtil
import dd.Options
import dd.ReadableBuffer
import dd.Segment
import java.io.EOFException

/**
 * Lowercase hex digits stored as UTF-8 bytes.
 */
private val HEX_DIGITS = ByteUtil.encodeUtf8("0123456789abcdef")

val hexDigits
    get() = HEX_DIGITS

/**
 * newline is the index of the LF byte. For "ab\r\n", newline is 3: this reads "ab" and skips 2
 * bytes. For newline 0 it reads "" and skips 1.
 */
@Throws(EOFException::class)
fun ReadableBuffer.readUtf8Line(newline: Long): String  {
    if (newline > 0L && this.getByte(newline - 1) == '\r'.code.toByte()) {
        // The line ends in CRLF. Omit CR from the result.
        return this.readUtf8(newline - 1).apply {
            skip(2L) // Consume CR and LF.
        }
    } else {
        // The line ends in LF.
        return this.readUtf8(newline).apply {
            skip(1L) // Consume LF.
        }
    }
}

/**
 * Returns the index of the longest option that prefixes the buffer, or -1 if none does. With
 * selectTruncated, it returns -2 when the data ends before the trie could decide.
 */
fun ReadableBuffer.select(
        options: Options,
        selectTruncated: Boolean = false,
): Int {
    // An empty buffer matches nothing.
    val head = this.head ?: return if (selectTruncated) -2 else -1

    var s: Segment? = head
    var data = head.data
    var pos = head.pos
    var limit = head.limit

    val trie = options.trie
    var triePos = 0

    // Index of the longest option matched as a prefix so far, or -1.
    var result = -1

    selectLoop@ while (true) {
        // Each trie node starts with scanOrSelect and then the index of the option that ends here,
        // or -1.
        val scanOrSelect = trie[triePos++]

        val possiblePrefixIndex = trie[triePos++]
        if (possiblePrefixIndex != -1) {
            result = possiblePrefixIndex
        }

        var nextStep: Int

        if (s == null) {
            break@selectLoop
        } else if (scanOrSelect < 0) {
            // A compressed path of -scanOrSelect bytes that must all match.
            val trieBytes = scanOrSelect * -1
            val scanPastEnd = triePos + trieBytes
            while (true) {
                // Bytes are compared as ints so sign extension doesn't matter.
                val scanByte = data[pos++].toInt() and 0xff
                if (scanByte != trie[triePos++]) return result
                val scanComplete = triePos == scanPastEnd

                if (pos == limit) {
                    // Continue in the next segment.
                    s = s!!.next!!
                    pos = s.pos
                    data = s.data
                    limit = s.limit
                    if (s === head) {
                        if (!scanComplete) break@selectLoop // Data ran out before the path was matched.
                        s = null // No more segments! The next trieMatch will be our last.
                    }
                }

                if (scanComplete) {
                    nextStep = trie[triePos]
                    break
                }
            }
        } else {
            // A choice among scanOrSelect single bytes.
            val choiceCount = scanOrSelect
            val scanByte = data[pos++].toInt() and 0xff
            val choiceEnd = triePos + choiceCount
            while (true) {
                if (triePos == choiceEnd) return result // No match.

                if (scanByte == trie[triePos]) {
                    nextStep = trie[triePos + choiceCount]
                    if (pos == limit) {
                        // Continue in the next segment.
                        s = s.next!!
                        pos = s.pos
                        data = s.data
                        limit = s.limit
                        if (s === head) {
                            s = null // No more segments! The next trieMatch will be our last.
                        }
                    }
                    break
                }
                triePos++
            }
        }

        // A non-negative step is a matched option; a negative one is the trie position to continue at.
        if (nextStep >= 0) return nextStep
        // A negative step is the trie position to continue at. For example, -12 resumes at 12.
        triePos = -nextStep
    }

    // We are out of buffer data. Return the last match we found, if we have one.
    if (selectTruncated) return -2
    return result
}
