/*
 * Reads a byte stream as bits, most significant bit first, keeping one byte of lookahead so that
 * the last set bit of the final byte can act as a stop marker. Each bit read increments bitsRead
 * and is appended to bitLog.
 */
package app.bitstream;

import java.io.IOException;
import java.io.InputStream;

import app.trace.TraceBuffer;

public class BitReader {
	protected int bitsRead = 0;
	private InputStream input;
	private int current, next;
	/**
	 * Bit position within current, from 0 to 8; 8 means the byte is used up and the next read
	 * advances first.
	 */
	int bitIndex;

	protected TraceBuffer bitLog = new TraceBuffer(50);

	public BitReader(InputStream input) throws IOException {
		this.input = input;
		current = input.read();
		next = input.read();
	}

	private void advanceByte() throws IOException {
		current = next;
		next = input.read();
		bitIndex = 0;
	}

	public boolean hasMoreBits() throws IOException {
		if (bitIndex == 8) {
			advanceByte();
		}
		int mask = 1 << (7 - bitIndex);
		// True when the bit at bitIndex is set and every bit below it is clear: for 0xA0 at
		// bitIndex 2, 0xA0 & 0x3F equals the mask 0x20.
		boolean bitSet = (current & ((mask << 1) - 1)) == mask;
		// Determine if current bit is the last set one in byte
		return current != -1 && !(next == -1 && bitSet);
	}

	public int readBit() throws IOException {
		if (bitIndex == 8) {
			advanceByte();
			if (current == -1) {
				return -1;
			}
		}
		int bit = (current >> (7 - bitIndex)) & 1;
		bitIndex++;
		bitLog.append(bit == 0 ? '0' : '1');
		bitsRead++;
		return bit;
	}

	public long readBits(int number) throws IOException {
		if (number > 64) {
			throw new IllegalArgumentException("Can not readByte more then 64 bit");
		}
		long result = 0;
		for (int i = 0; i < number; i++) {
			result = result << 1 | readBit();
		}
		return result;
	}

	public long readRestOfByte() throws IOException {
		return readBits(8 - bitIndex % 8);
	}
}
