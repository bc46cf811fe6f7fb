package com.syrorio.jts.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

// WARNING: this class is used in prepared transaction logs, so it cannot
// be changed in any way that would alter the format of the output values
//
public class LogLSN
{
	/**
	 * An LSN is an (extent, offset) pair, stored as two big-endian ints, 8 bytes in all, in that
	 * order.
	 */
	private int _extent, _offset;

	/**
	 * This is (0,0). isNull compares by value, so any LSN built as (0,0) also counts as null.
	 */
	public static final LogLSN NULL_LSN = new LogLSN();
	public static final LogLSN FIRST_LSN = new LogLSN(1, 0);
	public static final LogLSN MAX_LSN = new LogLSN(-1, -1);

	public LogLSN() {
		this(0,0);
	}
	public LogLSN(int ext, int off) {
		_extent = ext;
		_offset = off;
	}
	public LogLSN(LogLSN that) {
		this(that._extent, that._offset);
	}
	public LogLSN(byte[] ba, int pos) {
		this(readInt(ba,pos), readInt(ba,pos+4));
	}

	public final int extent() { return _extent; }
	public final int offset() { return _offset; }

	public static final LogLSN read(byte[] ba, int pos) {
		return new LogLSN(ba, pos);
	}
	public static final LogLSN read(DataInput in) throws IOException {
		return new LogLSN(in.readInt(), in.readInt());
	}

	public final void write(byte[] ba, int pos) {
		writeInt(ba, pos, _extent);
		writeInt(ba, pos+4, _offset);
	}
	public final void write(DataOutput out) throws IOException {
		out.writeInt(_extent);
		out.writeInt(_offset);
	}

	private static final int readInt(byte[] ba, int pos) {
		// Each shifted byte is masked because Java bytes sign-extend; without the masks a byte of
		// 0x80 or more would set every higher bit of the result.
		return (ba[pos++] << 24) & 0xFF000000
		  | (ba[pos++] << 16) & 0xFF0000
		  | (ba[pos++] << 8) & 0xFF00
		  | ba[pos++] & 0xFF;
	}
	private static final void writeInt(byte[] ba, int pos, int val) {
		ba[pos++] = (byte) (val >>> 24 & 0xFF);
		ba[pos++] = (byte) (val >>> 16 & 0xFF);
		ba[pos++] = (byte) (val >>> 8 & 0xFF);
		ba[pos++] = (byte) (val & 0xFF);
	}

	public final boolean isNull() {
		return this.equals(NULL_LSN);
	}
	public final boolean equals(LogLSN that) {
		return that != null && this._extent == that._extent && this._offset == that._offset;
	}
	public final boolean equals(Object o) {
		try {
			return equals((LogLSN) o);
		}
		catch (ClassCastException cc) {
			return false;
		}
	}
	/**
	 * Orders by extent first, then by offset within the same extent, comparing both as unsigned
	 * ints, so MAX_LSN sorts after every other LSN.
	 */
	public boolean lessThan(LogLSN that) {
		return Integer.compareUnsigned(that._extent, this._extent) > 0
			|| that._extent == this._extent && Integer.compareUnsigned(that._offset, this._offset) > 0;
	}
	public boolean greaterThan(LogLSN that) {
		return that.lessThan(this);
	}
}
