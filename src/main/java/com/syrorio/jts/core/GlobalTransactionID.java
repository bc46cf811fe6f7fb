package com.syrorio.jts.core;

import com.syrorio.jts.util.Formatter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.transaction.xa.Xid;

import org.omg.CosTransactions.otid_t;

/**
 * A GlobalTransactionID identifies a transaction globally. Ids created by this
 * transaction manager use the format id "JBKR" (0x4a424b52) and the following layout:
 * <pre>
 * GlobalID (42 bytes):
 *	[ 0.. 1]	version
 *	[ 2.. 9]	timestamp
 *	[10..13]	counter
 *	[14..41]	instance id
 * Branch qualifier (32 bytes):
 *	[ 0]		branch flag / branch counter
 *	[ 1.. 3]	branch
 *	[ 4..31]	instance id
 * </pre>
 * Multi-byte values are stored least significant byte first. Instance ids longer
 * than 28 bytes are truncated, shorter ones are padded with zeros.
 */
public class GlobalTransactionID implements Xid, Serializable {

    /** Maximum number of INSTANCE_ID bytes embedded in an id. */
    private final static int _MAX_InstID = 28;

    private final static int _SZ_FORMATID = 4;

    private final static int _SZ_GTID_Vers = 2;
    private final static int _SZ_GTID_Time = 8;
    private final static int _SZ_GTID_Incr = 4;
    private final static int _SZ_GTID_Inst=  _MAX_InstID; // 28

    /**
     * 2 + 8 + 4 + 28 = 42 bytes. Changing a field size moves every later offset read by isLocal,
     * belongsTo, hashCode and dbg.
     */
    private final static int _SZ_GTID = _SZ_GTID_Vers
						+ _SZ_GTID_Time
						+ _SZ_GTID_Incr
						+ _SZ_GTID_Inst;
    private final static int _SZ_BQUAL_Rflag = 1;
    private final static int _SZ_BQUAL_Brnch = 3;
    private final static int _SZ_BQUAL_Inst = _MAX_InstID;

    /**
     * 1 + 3 + 28 = 32 bytes.
     */
    private final static int _SZ_BQUAL = _SZ_BQUAL_Rflag
						+ _SZ_BQUAL_Brnch
						+ _SZ_BQUAL_Inst;

    private final static int _OF_FORMATID = 0;
    /**
     * _OF_GTID and _OF_BQUAL are positions in a combined format id + global id + branch buffer (0,
     * 4 and 46). The other offsets are relative to their own array.
     */
    private final static int _OF_GTID = _OF_FORMATID + _SZ_FORMATID;

    private final static int _OF_GTID_Vers = 0;
    private final static int _OF_GTID_Time = _OF_GTID_Vers + _SZ_GTID_Vers;
    private final static int _OF_GTID_Incr = _OF_GTID_Time + _SZ_GTID_Time;
    /**
     * Instance bytes start at 2 + 8 + 4 = 14 within the global id.
     */
    private final static int _OF_GTID_Inst = _OF_GTID_Incr + _SZ_GTID_Incr;

    private final static int _OF_BQUAL = _OF_GTID + _SZ_GTID;
    private final static int _OF_BQUAL_Rflag = 0;
    private final static int _OF_BQUAL_Brnch = _OF_BQUAL_Rflag + _SZ_BQUAL_Rflag;
    /**
     * Branch qualifier instance bytes start at 1 + 3 = 4.
     */
    private final static int _OF_BQUAL_Inst = _OF_BQUAL_Brnch + _SZ_BQUAL_Brnch;

    /** ASCII string "JBKR" */
    private final static int _formatJBKR = 0x4a424b52;
    /** All JBKR GlobalTransactionID's have the same version number */
    private final static byte[] _version = {1, 0};

    /**
     * _transactionIdCounter is the global counter for tranaction id's
     */
    private static int _transactionIdCounter = 1;

    /**
     * Shared by all ids. It is set at class load and renewed only when the counter wraps to zero,
     * so timestamp plus counter tell apart ids from one instance.
     */
    private static long _currTimeMilli;

    private int _formatId;
    private byte[] _globTransId;
    private byte[] _branchQual;
    private int _branchCntr;
    private otid_t _otid;

    static {
	_currTimeMilli = System.currentTimeMillis();
    }

    /**
     * 42 and 32 byte buffers; input() replaces them with buffers of the lengths it reads.
     */
    private GlobalTransactionID() {
	_formatId = _formatJBKR;
	_globTransId = new byte[_SZ_GTID];
	_branchQual = new byte[_SZ_BQUAL];
    }

    /**
     * Create a GlobalTransactionID holding copies of the supplied
     * global id and branch qualifier.
     */
    private GlobalTransactionID(
			int formatId, byte[] globalId, byte[] branchId) {
	_formatId = formatId;
	// Holds copies, so later writes to either side's arrays (as newBranch does to the new id) do
	// not reach the other id.
	_globTransId = new byte[globalId.length];
	_branchQual = new byte[branchId.length];
	_branchCntr = 0;
	System.arraycopy(globalId, 0, _globTransId, 0, globalId.length);
	System.arraycopy(branchId, 0, _branchQual, 0, branchId.length);
    }

    private GlobalTransactionID(
			int formatId, byte[] globalId, int off1, int len1,
			byte[] branchId, int off2, int len2) {
	_formatId = formatId;
	_globTransId = new byte[len1];
	_branchQual = new byte[len2];
	_branchCntr = 0;
	System.arraycopy(globalId, off1, _globTransId, 0, len1);
	System.arraycopy(branchId, off2, _branchQual, 0, len2);
    }

    ///////////////////////////////////////////////// PUBLIC INTERFACE: Xid

    /**
     * Get the FormatId in this GlobalTransactionID.
     * @return int The formatID for this transaction
     */
    public int getFormatId () {
	return _formatId;
    }

    /**
     * Get the Branch Qualifier for this transaction.
     * @return byte[] This transaction's branch qualifier
     */
    public byte[] getBranchQualifier () {
	// Returns the internal array, not a copy; writing into it changes this id and its equality.
	return _branchQual;
    }

    /**
     * Get the Global ID for this transaction.
     * @return byte[] This transaction's global id
     */
    public byte[] getGlobalTransactionId () {
	return _globTransId;
    }

    /**
     * Get the otid_t for this transaction. Its tid is the global id followed
     * by the branch qualifier. The result is built once and cached.
     * @return otid_t The otid_t identifier for this transaction
     */
    otid_t getOTID () {
	// Built on first use from the arrays as they are then; later changes to them are not
	// reflected.
	if (_otid == null) {
	    byte[] tid = new byte[_globTransId.length + _branchQual.length];
	    System.arraycopy(
		_globTransId, 0, tid, 0, _globTransId.length);
	    System.arraycopy(
		_branchQual, 0, tid, _globTransId.length, _branchQual.length);
	    // bqual_length lets fromOTID and toString(otid_t) split tid again. With 42 and 32 bytes,
	    // tid is 74 long and the split falls at 74 - 32 = 42.
	    _otid = new otid_t(_formatId, _branchQual.length, tid);
	}
	return _otid;
    }

    ///////////////////////////////////////////////// PUBLIC INTERFACE

    /**
     * Create a GlobalTransactionID for a local transaction, using the
     * INSTANCE_ID of the TransactionManagerImpl instance.
     * @param tm TransactionManagerImpl required to configure this instance of the id
     * @return GlobalTransactionID a new instance of the id for a transaction
     */
    public static GlobalTransactionID newLocalXID (TransactionManagerImpl tm) {
	return newLocalXID (tm.getInstanceID());
    }

    /**
     * Create a GlobalTransactionID for a local transaction, use the domain name
     * as the INSTANCE_ID embedded in the id.
     * @param inst byte[] the instance id for the domain
     * @return GlobalTransactionID a new instance of the id for a transaction
     */
    public static GlobalTransactionID newLocalXID (byte[] inst) {
	return new GlobalTransactionID(inst);
    }

    /**
     * Create a GlobalTransactionID by reading it from the supplied input.
     * @param buff DataInput the input holding a marshalled id
     * @return GlobalTransactionID a new instance of the id for a transaction
     */
    public static GlobalTransactionID newLocalXID (DataInput buff) throws IOException {
	GlobalTransactionID gtid = new GlobalTransactionID();
	gtid.input(buff);
	return gtid;
    }

    /**
     * Create a GlobalTransactionID instance from an Xid.
     * @param xid Xid from where to construct the GlobalTransactionID
     * @return GlobalTransactionID the new instance of the id for the transaction
     */
    static GlobalTransactionID fromXID (Xid xid) {
	return new GlobalTransactionID(xid.getFormatId(),
				       xid.getGlobalTransactionId(),
				       xid.getBranchQualifier() );
    }

    /**
     * Create a GlobalTransactionID instance from an otid_t.
     * @param otid otid_t from where to construct the GlobalTransactionID
     * @return GlobalTransactionID the new instance of the id for the transaction
     */
    static GlobalTransactionID fromOTID (otid_t otid) {
	// The global id is whatever precedes the last bqual_length bytes of tid.
	int len1 = otid.tid.length - otid.bqual_length;
	int len2 = otid.bqual_length;
	return new GlobalTransactionID(otid.formatID, otid.tid, 0, len1, otid.tid, len1, len2);
    }

    /**
     * Create a new GTID as a local branch of the supplied Xid. The global id is kept,
     * the branch qualifier is replaced by one carrying this TM's INSTANCE_ID.
     * @param tm TransactionManagerImpl whose INSTANCE_ID is embedded
     * @param xid Xid to branch from
     * @return GlobalTransactionID the instance of the new id
     */
    static GlobalTransactionID makeLocalXID (TransactionManagerImpl tm, Xid xid) {
	GlobalTransactionID out = fromXID (xid);
	byte[] inst = tm.getInstanceID();
	// Capped at 28 bytes so the copy fits the instance field.
	int len = inst.length > _MAX_InstID ? _MAX_InstID : inst.length;
	out._branchQual = new byte[_SZ_BQUAL];
	// A non-zero flag makes belongsTo match this id by its branch instance rather than its global
	// id instance. Bytes 1..3 stay zero.
	out._branchQual[0] = (byte)0xff; // Prefix/Index and non-ZERO Rflag
	System.arraycopy (inst, 0, out._branchQual, _OF_BQUAL_Inst, len);
	return out;
    }

    /**
     * Determine if this id is instance of the JBroker GlobalTransactionID class.
     * @return boolean True if JBroker's id
     */
    boolean isJBKR () {
	return _formatId == _formatJBKR;
    }

    /**
     * Determine if this gtid is a local transaction by comparing the
     * embedded instance id with the id of the TransactionManagerImpl
     * @param tm TransactionManagerImpl to determine if this instance is local
     * @return boolean True when embedded id equals TM's id
     */
    boolean isLocal (TransactionManagerImpl tm) {
	if (_formatId != _formatJBKR) {
	    return false;
	}

	byte[] inst = tm.getInstanceID();
	// Only the first len bytes are compared; padding after a short instance id is not checked.
	int len = inst.length > _MAX_InstID ? _MAX_InstID : inst.length;
	for (int i = 0; i < len; i++) {
	    if (_globTransId[_OF_GTID_Inst + i] != inst[i]) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Generate a new transaction ID as a branch of this
     * transaction ID.
     * @return a GlobalTransactionID which is in a branch of this id
     */
    GlobalTransactionID newBranch () {
	// The counter lives on this id, so each call yields the next branch number.
	_branchCntr++;
	GlobalTransactionID gid = fromXID(this);
	gid._branchCntr = _branchCntr;
	// The cast keeps the low 8 bits, so counter 256 writes 0, the flag value belongsTo treats as
	// an unbranched id.
	gid._branchQual[_OF_BQUAL_Rflag] = (byte)_branchCntr;
	return gid;
    }

    /**
     * Create a new local transaction id with the supplied INSTANCE_ID
     * embedded, so that all transaction ID's originating from the same
     * instance can be associated with each other.
     * @param inst byte[] the instance id to embed
     */
    private GlobalTransactionID (byte[] inst) {
	_formatId = _formatJBKR;
	_globTransId = new byte[_SZ_GTID];
	_branchQual = new byte[_SZ_BQUAL];
	// Longer instance ids are cut to 28 bytes; the rest of the field stays zero.
	int len = inst.length > _MAX_InstID ? _MAX_InstID : inst.length;

	// globalID:
	System.arraycopy (_version, 0, _globTransId, _OF_GTID_Vers, _SZ_GTID_Vers);
	copyLongToArray(_currTimeMilli, _globTransId, _OF_GTID_Time);
	copyIntToArray(getTransId(), _globTransId, _OF_GTID_Incr);
	System.arraycopy (inst, 0, _globTransId, _OF_GTID_Inst, len);

	// branchQual:
	//	only the instance id is set; newBranch() encodes the branch counter.
	System.arraycopy (inst, 0, _branchQual, _OF_BQUAL_Inst, len);
    }

    // Next value of the class-wide counter; the timestamp is renewed when the counter wraps to zero.
    private static synchronized int getTransId() {
        // The counter starts at 1, so the first id gets 2. After Integer.MAX_VALUE it continues at
        // Integer.MIN_VALUE and reaches 0 only after 2^32 - 1 calls. Only then is the timestamp
        // renewed, and that id carries counter 0.
        _transactionIdCounter++;
        if (_transactionIdCounter == 0) {
	    _currTimeMilli = System.currentTimeMillis();
	}
        return _transactionIdCounter;
    }

    private void copyIntToArray (int in, byte[] out, int start) {
	// Least significant byte first: 0x01020304 is stored as 04 03 02 01.
	out[start+3] = (byte)(0xff & (in >>> 24));
        out[start+2] = (byte)(0xff & (in >>> 16));
        out[start+1] = (byte)(0xff & (in >>>  8));
        out[start]   = (byte)(0xff &  in);
    }

    private void copyLongToArray (long in, byte[] out, int start) {
        out[start+7] = (byte)(0xff & (in >>> 56));
        out[start+6] = (byte)(0xff & (in >>> 48));
        out[start+5] = (byte)(0xff & (in >>> 40));
        out[start+4] = (byte)(0xff & (in >>> 32));
        out[start+3] = (byte)(0xff & (in >>> 24));
        out[start+2] = (byte)(0xff & (in >>> 16));
        out[start+1] = (byte)(0xff & (in >>>  8));
        out[start]   = (byte)(0xff &  in);
    }

    //////////////////////////////////////// Text Formatting:

    private static String toString (int formatId, byte[] globalId, byte[] branchQual) {
	return toString (formatId, globalId, 0, globalId.length, branchQual, 0, branchQual.length);}

    private static String toString (
		    int formatId, byte[] globalId, int off1, int len1, byte[] branchQual, int off2, int len2) {
	StringBuffer buf = new StringBuffer("XID(");
	if (formatId == _formatJBKR) {
	    buf.append("JBKR");
	} else {
	    // Foreign format ids print in hex; a negative id keeps its sign, so -1 prints as "-1".
	    buf.append(Long.toString(formatId, 16));
	}
	buf.append("-G:")
		.append(Formatter.toHexString (globalId, off1, len1))
		.append("-B:")
		.append(Formatter.toHexString (branchQual, off2, len2));
	buf.append(")");
	return buf.toString();
    }

    /**
     * toString(Xid)
     * Return a hexadecimal string for the supplied Xid.
     * @return String a String formatted GTID
     */
    public static String toString(Xid xid) {
	return toString (xid.getFormatId(), xid.getGlobalTransactionId(), xid.getBranchQualifier());
    }

    /**
     * toString(otid_t)
     * Return a hexadecimal string for the supplied otid_t.
     * @return String a String formatted GTID
     */
    public static String toString(otid_t otid) {
	int len1 = otid.tid.length - otid.bqual_length;
	int len2 = otid.bqual_length;
	return toString (otid.formatID, otid.tid, 0, len1, otid.tid, len1, len2);
    }

    /**
     * toString() override
     * Return a plain ascii printable form of this transaction ID.
     * @return String a String formatted GTID
     */
    public String toString() {
	return toString (_formatId, _globTransId, _branchQual);}

    /**
     * dbg()
     * return a more compact form for visual matching of
     * id's during debugging.
     */
    public String dbg() {
	// The counter sits at bytes 10..13 and the branch at 1..3. At least 14 global id bytes and 4
	// branch bytes are needed, otherwise the full form is used.
	if ((_formatId != _formatJBKR)
		|| _globTransId == null
		|| _globTransId.length < _OF_GTID_Inst
		|| _branchQual.length < _OF_BQUAL_Inst) {
	    return toString();
	}
	StringBuffer buf = new StringBuffer("XID{")
		.append("JBKR-")
		.append(Formatter.toHexString(_globTransId, _OF_GTID_Incr, _SZ_GTID_Incr))
		.append("-")
		.append(Formatter.toHexString(_branchQual, _OF_BQUAL_Brnch, _SZ_BQUAL_Brnch))
		.append("}");
	return buf.toString();
    }


    //////////////// SERIALIZATION:

    /**
     * Marshal a implementation of the JTS GlobalTransactionID into a
     * byte stream
     */
    private void writeObject(ObjectOutputStream os) throws IOException {
	// Same order as output() and as read by readObject() and input(): format id, length, bytes,
	// length, bytes.
	os.writeInt(_formatId);
	os.writeInt(_globTransId.length);
	os.write(_globTransId);
	os.writeInt(_branchQual.length);
	os.write(_branchQual);
    }

    /**
     * Marshal a implementation of the JTS GlobalTransactionID into a
     * byte stream
     */
    public void output(DataOutput os) throws IOException {
	os.writeInt(_formatId);
	os.writeInt(_globTransId.length);
	os.write(_globTransId);
	os.writeInt(_branchQual.length);
	os.write(_branchQual);
    }

    /**
     * Unmarshal a implementation of the JTS GlobalTransactionID from a
     * byte stream
     */
    private void readObject(ObjectInputStream is)
			throws IOException, ClassNotFoundException {
	_formatId = is.readInt();
	int len = is.readInt();
	if (len > MAXGTRIDSIZE) {
	    throw new IOException(
		    "Invalid JBroker Global Transaction ID globalID length");
	}
	_globTransId = new byte[len];
	is.readFully(_globTransId, 0, len);
	len = is.readInt();
	if (len > MAXBQUALSIZE) {
	    throw new IOException(
		    "Invalid JBroker Global Transaction ID branchQualifier length");
	}
	_branchQual = new byte[len];
	is.readFully(_branchQual, 0, len);
    }

    /**
     * Unmarshal a implementation of the JTS GlobalTransactionID from a
     * byte stream into the existing id buffers
     */
    public void input(DataInput is)
			throws IOException {
	_formatId = is.readInt();
	int len = is.readInt();
	if (len > MAXGTRIDSIZE) {
	    throw new IOException(
		    "Invalid JBroker Global Transaction ID globalID length");
	}
	// Each field gets a buffer of the length that was written, as readObject does.
	_globTransId = new byte[len];
	is.readFully(_globTransId, 0, len);
	len = is.readInt();
	if (len > MAXBQUALSIZE) {
	    throw new IOException(
		    "Invalid JBroker Global Transaction ID branchQualifier length");
	}
	_branchQual = new byte[len];
	is.readFully(_branchQual, 0, len);
    }

    /**
     * Return a modest integer of this id. the id is used as
     * the key in hash tables, we need to compute only a
     * little bit of this id. (Method provided to overload
     * the default behavior of java objects.)
     */
    public int hashCode() {
	int r = _formatId;
	if (_formatId == _formatJBKR) {
	    // For JBKR ids only timestamp and counter (bytes 2..13) are summed; the instance bytes are
	    // the same for all ids of one instance. Branch bytes never enter the hash, which keeps it
	    // consistent with equals ignoring the branch flag.
	    int len = _OF_GTID_Inst;
	    for (int i = _OF_GTID_Time; i < len; i++) {
		r += _globTransId[i];
	    }
        } else if (_globTransId != null) {
	    // Foreign ids sum at most the first 16 global id bytes.
	    int len = 16;
	    if (_globTransId.length < len) {
		len = _globTransId.length;
	    }
	    for (int i = 0; i < len; i++) {
		r += _globTransId[i];
	    }
	}
	return r;
    }

    /**
     * Compares this id's otid_t with the supplied otid_t and return true if
     * the contents are identical.<P>
     */
    public final boolean equals (otid_t other) {
	// Any exception, such as a null argument, yields false.
	try {
	    getOTID();
	    if (_otid == null
		    || other.formatID != _otid.formatID
		    || other.bqual_length != _otid.bqual_length
		    || other.tid.length != _otid.tid.length) {
		return false;
	    }

	    for (int i = 0; i < _otid.tid.length; i++)
		if (other.tid[i] != _otid.tid[i]) {
		    return false;
		}

	    return true;
	} catch (Exception ex) {
	}
	return false;
    }

    /**
     * Compares two GlobalTransactionID objects; the first four bytes of the
     * branch qualifier (branch flag and branch) are ignored.
     */
    public final boolean equals (Object other) {
	if (other == null)
	    return false;
	try {
	    // An argument of another class yields false through the ClassCastException.
	    GlobalTransactionID oid = (GlobalTransactionID)other;
	    if (oid._formatId != this._formatId)
		return false;
	    if (oid._branchQual.length != this._branchQual.length)
		return false;
	    if (oid._globTransId.length != this._globTransId.length)
		return false;

	    // Starts at byte 4, so ids differing only in branch flag or branch, such as those from
	    // newBranch, are equal.
	    for (int i = _OF_BQUAL_Inst; i < this._branchQual.length; i++)
		if (oid._branchQual[i] != this._branchQual[i]) {
		    return false;
		}

	    for (int i = 0; i < this._globTransId.length; i++)
		if (oid._globTransId[i] != this._globTransId[i]) {
		    return false;
		}

	    return true;
	} catch (java.lang.ClassCastException ex) {
	}
	return false;
    }

    /**
     * Determine if an Xid carries the supplied instance id.
     * @return boolean true when the Xid's embedded instance id equals instId
     */
    public final static boolean belongsTo (Xid inXid, byte[] instId) {
	byte[] inBqual;
	byte[] inGid = inXid.getGlobalTransactionId();
	int ofB = _OF_BQUAL_Inst;
	inBqual = inXid.getBranchQualifier();
	// A JBKR id with flag 0 has no branch encoded, so its instance is read from the global id at
	// 14. Otherwise it is read from the branch qualifier at 4.
	if (inXid.getFormatId() == _formatJBKR) {
	    if (inBqual[_OF_BQUAL_Rflag] == 0) {
		inBqual = inGid;
		ofB = _OF_GTID_Inst;
	    }
	} else if (inBqual.length != _SZ_BQUAL) {
	    return false;
	}

	int i;
	int szInst = instId.length > _MAX_InstID ? _MAX_InstID : instId.length;
	for (i = 0; i < szInst; i++) {
	    if (inBqual[ofB + i] != instId[i]) {
		return false;
	    }
	}
	// Bytes past the given instance id must be zero, matching the padding used when ids are built.
	for ( ; i < _MAX_InstID; i++) {
	    if (inBqual[ofB + i] != (byte)0) {
		return false;
	    }
	}
	return true;
    }
}
