/*
 * Adds named field reads on top of BitReader. Each read method consumes its bits, then log writes
 * one TraceLog line with the field's start offset, name, raw bits and decoded value. It also
 * clears bitLog, so the next line shows only its own bits.
 */
package app.bitstream;

import java.io.IOException;
import java.io.InputStream;

import app.trace.TraceLog;

public class LoggingBitReader extends BitReader {
	public LoggingBitReader(InputStream input) throws IOException {
		super(input);
	}

	/**
	 * Reads an Exp-Golomb coded unsigned value: counts the zero bits up to the
	 * first one bit, then reads that many bits as an offset.
	 */
	private int readGamma() throws IOException {
		int exps = 0;
		while (readBit() == 0) {
			exps++;
		}
		// The bits 00101 give exps 2, then the offset 01, so the result is 3 + 1 = 4; a leading 1
		// gives 0.
		return exps > 0 ? (int) ((1 << exps) - 1 + readBits(exps)) : 0;
	}

	private void log(String name, String value) {
		StringBuilder sb = new StringBuilder();
		// Start offset of this field: the bits consumed so far minus the bits still held in
		// bitLog.
		String bitsReadString = String.valueOf((bitsRead - bitLog.length()));
		int leadingZeros = Math.max(0, 8 - bitsReadString.length());
		sb.append("@" + bitsReadString);
		for (int i = 0; i < leadingZeros; i++) {
			sb.append(' ');
		}
		sb.append(name);
		int padding = Math.max(0, 100 - sb.length() - bitLog.length());
		for (int i = 0; i < padding; i++) {
			sb.append(' ');
		}
		sb.append(bitLog).append(" (" + value + ")");
		bitLog.clear();
		TraceLog.write(sb.toString());
	}

	public boolean readBool(String name) throws IOException {
		boolean value = (readBit() == 0 ? false : true);
		log(name, value ? "1" : "0");
		return value;
	}

	public long readLongField(int bits, String name) throws IOException {
		long value = super.readBits(bits);
		log(name, String.valueOf(value));
		return value;
	}

	public int readInt(int bits, String name) throws IOException {
		return (int) readLongField(bits, name);
	}

	public int readSignedInt(String name) throws IOException {
		int n = readGamma();
		// Maps odd n to (n+1)/2 and even n to -n/2: 3 gives 2, 4 gives -2, and 0 gives 0.
		int value = ((n & 1) + (n >> 1)) * (((n & 1) << 1) - 1);
		log(name, String.valueOf(value));
		return value;
	}

	public int readGammaInt(String name) throws IOException {
		int value = readGamma();
		log(name, String.valueOf(value));
		return value;
	}

	public void skipFlagBits() throws IOException {
		readBit();
		readRestOfByte();
	}
}
