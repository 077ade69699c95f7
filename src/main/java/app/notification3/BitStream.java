package app.notification3;

import java.nio.charset.Charset;

/**
 * Reads and writes data in a byte array at bit level.
 */
public final class BitStream {
  /**
   * Reads stop at limit, not at buffer.length, so the array may be longer than the data.
   */
  public byte[] buffer;
  private int limit;

  private int bitPos;
  private int bytePos;

  public BitStream() {
    buffer = Util.EMPTY_BYTES;
  }

  /**
   * The position may equal limit only when byte aligned, meaning exactly at the end.
   */
  private void checkInvariant() {
    LocalizedResources.checkState(bytePos >= 0 && (bytePos < limit || (bytePos == limit && bitPos == 0)));
  }

  public int bitsLeft() {
    // Example: limit 4, bytePos 1, bitPos 3 gives 3*8-3 = 21.
    return (limit - bytePos) * 8 - bitPos;
  }

  /**
   * Sets bit position to first bit of next byte as if next() was called repeatedly.
   */
  public void byteAlign() {
    if (bitPos == 0) {
      return;
    }
    bitPos = 0;
    bytePos++;
    checkInvariant();
  }

  /**
   * Returns current byte position.
   *
   * @throws IllegalStateException If {@link #byteAlign()} needs to be called.
   */
  public int bytePosition() {
    LocalizedResources.checkState(bitPos == 0);
    return bytePos;
  }

  /**
   * Returns current bit position.
   */
  public int bitPosition() {
    return bytePos * 8 + bitPos;
  }

  /**
   * Writes specified data to the bit stream. Must not write more than 32-bits as once, but may
   * write at odd bit positions.
   *
   * @param data Int containing data to write in the LSBs.
   * @param numBits How many bits to write.
   */
  public void writeBits(int data, int numBits) {
    // At 32 bits the shift wraps to 1<<0 and the mask would clear everything, so full-width data
    // is left unmasked.
    if (numBits < Integer.SIZE) {
      data &= (1 << numBits) - 1;
    }
    // Bits are written most significant first. Example: bitPos 3 and 10 bits puts 5 bits at shift
    // 0 here and 5 bits at the top of the next byte.
    int firstByteBits = Math.min(8 - bitPos, numBits);
    int firstByteShift = 8 - bitPos - firstByteBits; // LSB offset in first byte.
    int firstByteBitMask = ((1 << firstByteBits) - 1) << firstByteShift;
    buffer[bytePos] &= ~firstByteBitMask;
    buffer[bytePos] |= (data >>> (numBits - firstByteBits)) << firstByteShift;

    int remainingBits = numBits - firstByteBits;
    int currentBytePos = bytePos + 1;
    // Stops at 8 or fewer bits, so the tail step always handles the last partial or full byte.
    // With 0 remaining bits the next byte is kept unchanged.
    while (remainingBits > 8) {
      buffer[currentBytePos++] = (byte)(data >>> (remainingBits - 8));
      remainingBits -= 8;
    }
    int lastByteShift = 8 - remainingBits;
    int lastByteBitMask = (1 << remainingBits) - 1;
    buffer[currentBytePos] &= (1 << lastByteShift) - 1;
    buffer[currentBytePos] |= (data & lastByteBitMask) << lastByteShift;

    advanceBits(numBits);
    checkInvariant();
  }

  /**
   * Reads up to 64 bits, returning them in the lower order bits of a long.
   */
  public long readLong(int numBits) {
    // Up to 32 bits come back unsigned. Longer reads take the high part first, then the low 32
    // bits.
    if (numBits <= 32) {
      return Util.toUnsignedLong(readBits(numBits));
    }
    return Util.combineToLong(readBits(numBits - 32), readBits(32));
  }

  /**
   * Reads up to 32 bits.
   */
  public int readBits(int numBits) {
    if (numBits == 0) {
      return 0;
    }
    int returnValue = 0;

    // bitPos briefly goes past 8. Each whole byte consumed is shifted left by the bits still owed.
    // Example: bitPos 6 and 5 bits becomes 11, so 2 bits come from this byte and 3 from the next.
    bitPos += numBits;
    while (bitPos > 8) {
      bitPos -= 8;
      int currentByteAsInt = buffer[bytePos++];
      currentByteAsInt &= 0xFF;
      returnValue |= currentByteAsInt << bitPos;
    }
    returnValue |= (buffer[bytePos] & 0xFF) >> (8 - bitPos);
    // Keeps only the low numBits bits, dropping bits before the start position. At 32 the shift is
    // 0 and all bits stay.
    returnValue &= 0xFFFFFFFF >>> (32 - numBits);

    // Ending exactly on a byte boundary rolls over, so bitPos stays within 0..7.
    if (bitPos == 8) {
      bitPos = 0;
      bytePos += 1;
    }
    checkInvariant();

    return returnValue;
  }

  /**
   * Reads a single bit and advances the position by one bit.
   *
   * @return Value of the bit.
   */
  public boolean readBit() {
    // Bit 0 is the most significant bit of the byte (0x80).
    boolean returnValue = (buffer[bytePos] & (0x80 >> bitPos)) != 0;
    advanceBit();
    return returnValue;
  }

  /**
   * Sets current bit position.
   */
  public void setBitPosition(int bitPosition) {
    // Example: 19 gives byte 2, bit 3.
    bytePos = bitPosition / 8;
    bitPos = bitPosition - (bytePos * 8);
    checkInvariant();
  }

  /**
   * Move bit position ahead by one bit.
   */
  public void advanceBit() {
    bitPos++;
    if (bitPos == 8) {
      bitPos = 0;
      bytePos += 1;
    }
    checkInvariant();
  }

  /**
   * Move bit position ahead by specified number of bits.
   *
   * @param numBits How many bits to skip over.
   */
  public void advanceBits(int numBits) {
    bytePos += (numBits / 8);
    // Adds numBits % 8; a carry past 7 moves to the next byte.
    bitPos += (numBits - (numBits / 8) * 8);
    if (bitPos > 7) {
      bytePos += 1;
      bitPos -= 8;
    }
    checkInvariant();
  }

  /**
   * Sets the data and limit from the payload and moves to the payload's position.
   *
   * @param payload The source of data, limit and position.
   */
  public void setFromPayload(CheckBox2 payload) {
    setDataWithLimit(payload.getData(), payload.limit());
    // The payload position counts bytes, while this stream counts bits.
    setBitPosition(payload.getPosition() * 8);
  }

  /**
   * Resets current bit position and sets the data to a given data array.
   *
   * @param data The data array.
   */
  public void setData(byte[] data) {
    setDataWithLimit(data, data.length);
  }

  /**
   * Resets current bit position and sets the data to a given data array.
   *
   * @param data The data array.
   * @param limit The first position in {@code data} at which the data should not be read.
   */
  public void setDataWithLimit(byte[] data, int limit) {
    buffer = data;
    bytePos = 0;
    bitPos = 0;
    this.limit = limit;
  }

  /** Sets the data array and the limit. */
  public BitStream(byte[] data, int limit) {
    // The position starts at byte 0, bit 0.
    this.buffer = data;
    this.limit = limit;
  }

  /** Sets the data and the length to be array's. */
  public BitStream(byte[] data) {
    this(data, data.length);
  }

  /**
   * Reads the given number of bits into the supplied array, starting at the current bit position.
   *
   * @param buffer Where the read bits will be stored.
   * @param offset The index of the first byte in the array to modify.
   * @param bytesNumber How many bits to read.
   */
  public void readBytes(byte[] buffer, int offset, int bytesNumber) {
    // bytesNumber counts bits. Whole bytes come first, each built from two source bytes. When
    // aligned, shifting by 8 drops the second byte's part.
    int endOffset = offset + (bytesNumber >> 3);
    for (int i = offset; i < endOffset; i++) {
      buffer[i] = (byte) (this.buffer[bytePos++] << bitPos);
      buffer[i] |= ((0xff & this.buffer[bytePos]) >> (8 - bitPos));
    }
    int bitsLeft = bytesNumber & 7;
    if (bitsLeft == 0) {
      return;
    }
    // Clears only the top bitsLeft bits, which are filled below, and keeps the rest.
    buffer[endOffset] &= (0xFF >> bitsLeft); // Set to 0 last bits of destination.
    if (bitPos + bitsLeft > 8) {
      buffer[endOffset] |= (this.buffer[bytePos++] & 0xFF) << bitPos;
      bitPos -= 8;
    }
    bitPos += bitsLeft;
    buffer[endOffset] |= (0xFF & this.buffer[bytePos]) >> (8 - bitPos) << (8 - bitsLeft);
    if (bitPos == 8) {
      bitPos = 0;
      bytePos++;
    }

    checkInvariant();
  }

  /**
   * Skips the given number of bytes, where the stream must be byte aligned.
   *
   * @param length How many bytes to skip.
   */
  public void skipBytes(int length) {
    // The stream must be byte aligned; call byteAlign() first.
    LocalizedResources.checkState(bitPos == 0);
    bytePos += length;
    checkInvariant();
  }

  /**
   * Reads the next {@code length} bytes into {@code buffer}, beginning at {@code offset}, where
   * the stream must be byte aligned.
   */
  public void readAlignedBytes(byte[] buffer, int offset, int length) {
    LocalizedResources.checkState(bitPos == 0);
    System.arraycopy(this.buffer, bytePos, buffer, offset, length);
    bytePos += length;
    checkInvariant();
  }

  /**
   * Reads the next {@code length} bytes into a string. This is byte aligned.
   */
  public String readString(int length, Charset charset) {
    // Reads length whole bytes and decodes them with the given charset, so the stream must be byte
    // aligned.
    byte[] bytes = new byte[length];
    readAlignedBytes(bytes, 0, length);
    return new String(bytes, charset);
  }
}
