package com.syrorio.jts.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
  * LogRecord supports writing and reading a single log record.
  */
public class LogRecord implements DataOutput, DataInput
{
	/**
	 * Type codes pack four ASCII characters big-endian, e.g. HEAD = 0x48454144, so the type reads
	 * as text in a hex dump.
	 */
	public static final int TYPE_HEADER = ('H' << 24) + ('E' << 16) + ('A' << 8) + 'D';
	public static final int TYPE_XARES_HANDLE = ('X' << 24) + ('H' << 16) + ('D' << 8) + 'L';
	public static final int TYPE_XARES_HANDLEARR = ('X' << 24) + ('A' << 16) + ('R' << 8) + 'R';

	public static final int TYPE_ROOT_PREPARED = ('R' << 24) + ('O' << 16) + ('O' << 8) + 'T';
	public static final int TYPE_SUBC_PREPARED = ('S' << 24) + ('D' << 16) + ('B' << 8) + 'P';
	public static final int TYPE_XID_DONE = ('D' << 24) + ('O' << 16) + ('N' << 8) + 'E';

	/**
	  * The unknown record type. A record must have this type before it
	  * is filled by the input method.
	  */
	static final int TYPE_UNKNOWN = 1;
	/**
	  * Represents end-of-file for the Log.
	  */
	static final int TYPE_EOF = 0;

	// these should really be specified as bit sizes, or at least as characters
	private static final int TYPE_HEADER_SIZE = 8 * 6 + 4;
	private static final int TYPE_XARES_HANDLE_SIZE = 8 * 3 + 8;
	private static final int TYPE_XARES_HANDLEARR_SIZE = 8 * 6 + 16;
	/**
	 * Initial buffer sizes of new records; a record grows past them as data is written.
	 */
	private static final int TYPE_ROOT_PREPARED_SIZE = 256;
	private static final int TYPE_SUBC_PREPARED_SIZE = 256;
	private static final int TYPE_XID_DONE_SIZE = 256;
	static final int TYPE_UNKNOWN_SIZE = 0;
	static final int TYPE_EOF_SIZE = 0;

	static final int TYPE_SIZE = 4;
	static final int SIZE_SIZE = 4;
	static final int THIS_LSN_SIZE = 8;
	static final int NEXT_LSN_SIZE = 8;
	static final int PREV_LSN_SIZE = 8;
	static final int DIGEST_SIZE = 8;
	/**
	 * 4 + 4 + 8 + 8 + 8 + 8 = 40 bytes precede the data of every record.
	 */
	static final int HEADER_SIZE = TYPE_SIZE + SIZE_SIZE + PREV_LSN_SIZE + THIS_LSN_SIZE + NEXT_LSN_SIZE + DIGEST_SIZE;

	static final int TYPE_OFFSET = 0;
	static final int SIZE_OFFSET = TYPE_OFFSET + TYPE_SIZE;
	static final int PREV_LSN_OFFSET = SIZE_OFFSET + SIZE_SIZE;
	static final int THIS_LSN_OFFSET = PREV_LSN_OFFSET + PREV_LSN_SIZE;
	static final int NEXT_LSN_OFFSET = THIS_LSN_OFFSET + THIS_LSN_SIZE;
	static final int DIGEST_OFFSET = NEXT_LSN_OFFSET + NEXT_LSN_SIZE;

	static final int DEF_INIT_SIZE = 512;	// default buffer size for new record
	static final int DEF_INCR_SIZE = 512;	// default increment

	private int _type;		// type of the log record
	private int _size;
	private LogLSN _thisLSN = LogLSN.NULL_LSN;
	private LogLSN _nextLSN = LogLSN.NULL_LSN;
	private LogLSN _prevLSN = LogLSN.NULL_LSN;
	private byte[] _digest;

	private byte[] _buffer;
	private int _cursor;
	/**
	 * Each record has its own MD5 instance, created on first use.
	 */
	private MessageDigest _messageDigest;

	/**
	  * Create a LogRecord with the given type.
	  */
	public LogRecord(int rectype)
		throws LogException
	{
		_type = rectype;

		// Only types with a nonzero fixed size get a buffer here; UNKNOWN and EOF records receive
		// theirs from input.
		int len = getSize(rectype);
		if (len > 0)
			_buffer = new byte[len];
	}

	private int getSize(int rectype)
		throws LogException
	{
		int size;
		if (rectype == TYPE_HEADER) {
			size = TYPE_HEADER_SIZE;
		}
		else if (rectype == TYPE_XARES_HANDLE) {
			size = TYPE_XARES_HANDLE_SIZE;
		}
		else if (rectype == TYPE_XARES_HANDLEARR) {
			size = TYPE_XARES_HANDLEARR_SIZE;
		}
		else if (rectype == TYPE_ROOT_PREPARED) {
			size = TYPE_ROOT_PREPARED_SIZE;
		}
		else if (rectype == TYPE_SUBC_PREPARED) {
			size = TYPE_SUBC_PREPARED_SIZE;
		}
		else if (rectype == TYPE_XID_DONE) {
			size = TYPE_XID_DONE_SIZE;
		}
		else if (rectype == TYPE_UNKNOWN) {
			size = TYPE_UNKNOWN_SIZE;
		}
		else if (rectype == TYPE_EOF) {
			size = TYPE_EOF_SIZE;
		}
		else {
			// Any code not listed is rejected, both when constructing a record and when reading
			// one.
			throw new LogException(ErrorMessages.getResString(ErrorMessages.ERR_LOG_CORRUPT_INV_RECORD_TYPE), LogException.INVALID_TYPE);
		}
		return size;
	}

	/**
	  * Reset the write position to the beginning of the record. This means
	  * that any write operation will rewrite the data of an existing record.
	  * This is useful when re-writing a record that was previously read.
	  */
	public void reset()
	{
		// Reads and writes share this one cursor, so this rewinds either.
		_cursor = 0;
	}

	/**
	  * Return the type of the LogRecord.
	  */
	public int getType()
	{
		return _type;
	}
	/**
	  * Return the total size of the LogRecord: header plus data.
	  */
	public int getSize()
	{
		// Computed from the cursor, so it counts the data written so far, or read so far after
		// input.
		return HEADER_SIZE + _cursor;
	}
	/**
	  * Return the size of the data component of the LogRecord.
	  */
	public int getDataSize()
	{
		// _size is set only by output or input.
		return _size - HEADER_SIZE;
	}
	/**
	  * Return the LSN of the LogRecord once it has been read or written.
	  */
	public LogLSN getLSN()
	{
		return _thisLSN;
	}
	/**
	  * Return the LSN of the succeding LogRecord.
	  */
	public LogLSN getNextLSN()
	{
		return _nextLSN;
	}
	/**
	  * Return the LSN of the preceding LogRecord.
	  */
	public LogLSN getPrevLSN()
	{
		return _prevLSN;
	}

	private void ensureRoom(int len)
	{
		// Grows by at least DEF_INCR_SIZE so a run of small writes does not reallocate each time.
		// For example, a 52-byte buffer with cursor 50 and a 4-byte write becomes max(52 + 512,
		// 54) = 564 bytes. Only the first _cursor bytes are copied.
		if (_buffer.length < (_cursor + len)) {
			// enlarge the buffer (incr is for speed)
			byte[] oldbuf = _buffer;
			_buffer = new byte[Math.max(oldbuf.length + DEF_INCR_SIZE, len + _cursor)];
			System.arraycopy(oldbuf, 0, _buffer, 0, _cursor);
		}
	}
	private void initMessageDigest()
		throws LogException
	{
		if (_messageDigest == null) {
			try {
				_messageDigest = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException nsa) {
				throw new LogException(nsa, LogException.DIGEST_CREATE);
			}
		}
		// Reset on every use because a record may compute more than one digest.
		_messageDigest.reset();
	}

	void output(DataOutput out, LogLSN prevLSN, LogLSN thisLSN, LogLSN nextLSN)
		throws IOException, LogException
	{
		_prevLSN = prevLSN;
		_thisLSN = thisLSN;
		_nextLSN = nextLSN;

		// create the digest
		initMessageDigest();
		// The digest covers only the data bytes, not the header. Only the first DIGEST_SIZE (8) of
		// the 16 MD5 bytes are stored.
		_messageDigest.update(_buffer, 0, _cursor);
		_digest = _messageDigest.digest();

		// Header plus data written, e.g. 216 data bytes gives 256.
		_size = HEADER_SIZE + _cursor;

		// write the record
		out.writeInt(_type);	// _type == TYPE 4 bytes
		out.writeInt(_size);	// _size == SIZE 4 bytes
		_prevLSN.write(out);	// _prevLSN == PREV_LSN 8 bytes
		_thisLSN.write(out);	// _thisLSN == THIS_LSN 8 bytes
		_nextLSN.write(out);	// _nextLSN == NEXT_LSN 8 bytes
		out.write(_digest, 0, DIGEST_SIZE);
		out.write(_buffer, 0, _cursor);
	}

	void input(DataInput in)
		throws IOException, LogException
	{
		// Only a fresh TYPE_UNKNOWN record may be filled, so a record cannot be read into twice.
		if (_type != TYPE_UNKNOWN) {
			throw new LogException(ErrorMessages.getResString(ErrorMessages.ERR_LOG_CORRUPT_INV_RECORD_TYPE), LogException.INVALID_TYPE);
		}
		int type = in.readInt();
		// At end of log the record becomes TYPE_EOF with no buffer, and no size field is read.
		if (type == TYPE_EOF) {
			_type = TYPE_EOF;
			return;
		}
		int size = in.readInt();

		// getSize throws for an unrecognised type code. Its table sizes are initial buffer sizes,
		// not totals, so the stored size need only hold the header.
		getSize(type);
		if (size < HEADER_SIZE) {
			throw new LogException(ErrorMessages.getResString(ErrorMessages.ERR_LOG_CORRUPT_INV_RECORD_LENGTH), LogException.INVALID_LENGTH);
		}
		_type = type;
		_size = size;
		_prevLSN = LogLSN.read(in);
		_thisLSN = LogLSN.read(in);
		_nextLSN = LogLSN.read(in);

		_digest = new byte[DIGEST_SIZE];
		in.readFully(_digest, 0, DIGEST_SIZE);

		// The data is then consumed through the DataInput methods from its first byte.
		_cursor = 0;	// reset the position for reading

		int sz = _size - HEADER_SIZE;
		if (sz == 0)
			_buffer = new byte[0];
		else {
			_buffer = new byte[sz];
			in.readFully(_buffer);
		}
		// A record with no data gets no digest check.
		if (sz > 0) {
			// verify the digest
			initMessageDigest();
			_messageDigest.update(_buffer, 0, _buffer.length);
			byte[] newDigest = _messageDigest.digest();
			// Only the stored 8-byte prefix of the MD5 result is compared.
			for (int i = 0; i < DIGEST_SIZE; i++) {
				if (_digest[i] != newDigest[i]) {
					// digest not the same, report the error
					throw new LogException("computed and read digest not same", LogException.DIGEST_MISMATCH);
				}
			}
		}
	}

	public void write(int b)
		throws IOException
	{
		ensureRoom(1);
		_buffer[_cursor++] = (byte) b;
	}
	public void write(byte[] b)
		throws IOException
	{
		write(b, 0, b.length);
	}
	public void write(byte[] b, int off, int len)
		throws IOException
	{
		ensureRoom(len);
		System.arraycopy(b, off, _buffer, _cursor, len);
		_cursor += len;
	}

	public void writeBoolean(boolean v)
		throws IOException
	{
		write(v ? 1 : 0);
	}
	public void writeByte(int v)
		throws IOException
	{
		write(v);
	}
	public void writeShort(int val)
		throws IOException
	{
		ensureRoom(2);
		_buffer[_cursor++] = (byte) (val >>> 8 & 0xFF);
		_buffer[_cursor++] = (byte) (val & 0xFF);
	}
	public void writeChar(int val)
		throws IOException
	{
		ensureRoom(2);
		_buffer[_cursor++] = (byte) (val >>> 8 & 0xFF);
		_buffer[_cursor++] = (byte) (val & 0xFF);
	}
	/**
	 * Multi-byte values are written big-endian, the layout DataOutput defines, so readInt and
	 * friends here read them back.
	 */
	public void writeInt(int val)
		throws IOException
	{
		ensureRoom(4);
		_buffer[_cursor++] = (byte) (val >>> 24 & 0xFF);
		_buffer[_cursor++] = (byte) (val >>> 16 & 0xFF);
		_buffer[_cursor++] = (byte) (val >>> 8 & 0xFF);
		_buffer[_cursor++] = (byte) (val & 0xFF);
	}
	public void writeLong(long val)
		throws IOException
	{
		ensureRoom(8);
		_buffer[_cursor++] = (byte) (val >>> 56 & 0xFF);
		_buffer[_cursor++] = (byte) (val >>> 48 & 0xFF);
		_buffer[_cursor++] = (byte) (val >>> 40 & 0xFF);
		_buffer[_cursor++] = (byte) (val >>> 32 & 0xFF);
		_buffer[_cursor++] = (byte) (val >>> 24 & 0xFF);
		_buffer[_cursor++] = (byte) (val >>> 16 & 0xFF);
		_buffer[_cursor++] = (byte) (val >>> 8 & 0xFF);
		_buffer[_cursor++] = (byte) (val & 0xFF);
	}
	public void writeFloat(float v)
		throws IOException
	{
		writeInt(Float.floatToIntBits(v));
	}
	public void writeDouble(double v)
		throws IOException
	{
		writeLong(Double.doubleToLongBits(v));
	}
	public void writeBytes(String s)
		throws IOException
	{
		write(s.getBytes());
	}
	public void writeChars(String s)
		throws IOException
	{
		int len = s.length();
		ensureRoom(2 * len);
		for (int i = 0 ; i < len ; i++) {
			int v = s.charAt(i);
			_buffer[_cursor++] = (byte) (v >>> 8 & 0xFF);
			_buffer[_cursor++] = (byte) (v & 0xFF);
		}
	}
	public void writeUTF(String str)
		throws IOException
	{
		int strlen = str.length();
		int utflen = 0;

		char[] charr = new char[strlen];
		int c;

		str.getChars(0, strlen, charr, 0);
	
		for (int i = 0; i < strlen; i++) {
			c = charr[i];
			// Char 0 falls outside this range and takes two bytes (0xC0 0x80), so the encoding
			// never contains a zero byte. For example, 'A' takes 1 byte, 0xE9 takes 2 and 0x20AC
			// takes 3.
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			}
			else if (c > 0x07FF) {
				utflen += 3;
			}
			else {
				utflen += 2;
			}
		}

		// The length goes into two bytes, so at most 65535 encoded bytes fit. This is checked
		// before anything is written, so a failure leaves the buffer unchanged.
		if (utflen > 65535) {
			throw new UTFDataFormatException();
		}

		// two length bytes precede the encoded characters
		ensureRoom(utflen + 2);

		_buffer[_cursor++] = (byte) ((utflen >>> 8) & 0xFF);
		_buffer[_cursor++] = (byte) ((utflen >>> 0) & 0xFF);

		for (int i = 0; i < strlen; i++) {
			c = charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				_buffer[_cursor++] = (byte) c;
			}
			else if (c > 0x07FF) {
				_buffer[_cursor++] = (byte) (0xE0 | ((c >>> 12) & 0x0F));
				_buffer[_cursor++] = (byte) (0x80 | ((c >>> 6) & 0x3F));
				_buffer[_cursor++] = (byte) (0x80 | ((c >>> 0) & 0x3F));
			}
			else {
				_buffer[_cursor++] = (byte) (0xC0 | ((c >>> 6) & 0x1F));
				_buffer[_cursor++] = (byte) (0x80 | ((c >>> 0) & 0x3F));
			}
		}
	}
	private int read()
	{
		// Returns -1 at the end instead of throwing; each caller turns that into EOFException.
		return (_cursor < _buffer.length) ? (0xFF & _buffer[_cursor++]) : -1;
	}
	public void readFully(byte[] b)
		throws IOException
	{
		readFully(b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len)
		throws IOException
	{
		if (len < 0) {
			throw new IOException("read negative length");
		}
		// Bounds are checked before copying, so a short read leaves the cursor where it was.
		if (_buffer.length < (_cursor + len)) {
			throw new EOFException();
		}

		System.arraycopy(_buffer, _cursor, b, off, len);
		_cursor += len;
	}

	public boolean readBoolean()
		throws IOException
	{
		int ch = read();
		if (ch < 0)
			throw new EOFException();
		return (ch != 0);
	}
	public byte readByte()
		throws IOException
	{
		int ch = read();
		if (ch < 0)
			throw new EOFException();
		return(byte) ch;
	}
	public int readUnsignedByte()
		throws IOException
	{
		int ch = read();
		if (ch < 0)
			throw new EOFException();
		return ch;
	}
	public char readChar()
		throws IOException
	{
		int ch1 = read();
		int ch2 = read();
		// The OR is negative if either read hit the end.
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		return (char) ((ch1 << 8) + (ch2 << 0));
	}

	public short readShort()
		throws IOException
	{
		int ch1 = read();
		int ch2 = read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		return (short) ((ch1 << 8) + (ch2 << 0));
	}
	public int readUnsignedShort()
		throws IOException
	{
		int ch1 = read();
		int ch2 = read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		return (ch1 << 8) + (ch2 << 0);
	}
	public int readInt()
		throws IOException
	{
		int ch1 = read();
		int ch2 = read();
		int ch3 = read();
		int ch4 = read();
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}
	public long readLong()
		throws IOException
	{
		long l1 = readInt();
		// The low word is masked so its sign bit does not subtract from the result.
		long l2 = readInt() & 0xFFFFFFFFL;
		return (l1 << 32) + l2;
	}
	public float readFloat()
		throws IOException
	{
		return Float.intBitsToFloat(readInt());
	}
	public double readDouble()
		throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}

	public String readUTF()
		throws IOException
	{
		int utflen = readUnsignedShort();
		StringBuffer str = new StringBuffer(utflen);
		byte[] bytearr = new byte[utflen];

		int c, char2, char3;
		int count = 0;

		readFully(bytearr, 0, utflen);

		while (count < utflen) {
			c = bytearr[count] & 0xFF;
			// The high nibble gives the sequence length: 0-7 one byte, 12-13 two and 14 three.
			// 8-11, which are continuation bytes, and 15 are rejected.
			switch (c >> 4) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
					count++;
					str.append((char) c);
					break;
				case 12: case 13:
					count += 2;
					// Checked before indexing, so a truncated sequence throws
					// UTFDataFormatException instead of running past the array.
					if (count > utflen) {
						throw new UTFDataFormatException();
					}
					
					char2 = bytearr[count - 1];
					
					if ((char2 & 0xC0) != 0x80) {
						throw new UTFDataFormatException();
					}

					str.append((char) (((c & 0x1F) << 6) | ((char2 & 0x3F) << 0)));
					break;
				case 14:
					count += 3;
					if (count > utflen) {
						throw new UTFDataFormatException();
					}
					char2 = bytearr[count-2];
					char3 = bytearr[count-1];
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
						throw new UTFDataFormatException();
					}
					
					str.append((char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
					break;
				default:
					throw new UTFDataFormatException();
			}
		}
		// The number of chars produced may be less than utflen
		return new String(str);
	}

	public String readLine()
		throws IOException
	{
		throw new IOException("readLine NOT SUPPORTED");
	}

	/**
	 * Uses the same bounds rule as readFully: either all n bytes are skipped or EOFException is
	 * thrown.
	 */
	public int skipBytes(int n) throws IOException {
		if (_buffer.length < (_cursor + n)) {
			throw new EOFException();
		}

		_cursor += n;
		return n;
	}

	public String dbgContents()
	{
		return Formatter.toHexString(_buffer);
	}
}
