package com.syrorio.jts.core;

/*
	ResourceHandle keeps 2 pieces of data:
		Integer _resid   // map to this in xact processing
		byte[]  _xahandle

	... and generates an equals method/hashCode so we can
	use it as a hash table key. Java does not support automatic
	hashing on byte[], so here we go...
*/

class ResourceHandle
{
	private Integer _resid;
	private byte[]  _xahandle;
	private int     _length;
	private int     _hash;			// simple optimization to make lookups faster


	ResourceHandle(byte[] xahandle)
	{	this(0, xahandle);
	}

	// xaresource ctor
	ResourceHandle(int resid, byte[] xahandle)
	{
		_resid    = Integer.valueOf(resid);
		_xahandle = xahandle;
		// The hash is computed once, so the handle bytes must not change while the handle is a
		// hash key.
		_hash     = computeHash(_xahandle);
	}

	void    setResId(int rid)
	{ _resid = Integer.valueOf(rid);
	}

	int     getResIdVal()
	{ return _resid.intValue();
	}

	Integer getResId()
	{ return _resid;
	}

	byte[]  getXAHandle()
	{ return _xahandle;
	}

	static int computeHash(byte[] buf)
	{
		int hash = 0;
		int n = (buf.length<=8 ? buf.length : 8);
		for (int i=0; i<n; i++)			// we hash the 1st 8 bytes
			hash += (0xff & buf[i]);
		// The sum of up to the first 8 bytes fills the high 16 bits, and the length fills the low
		// 16. For example, bytes {1,2,3} sum to 6 with length 3, giving 0x00060003.
		return ((hash <<16) & 0xffff0000) | (buf.length & 0xffff);
	}

	//-----------------------------------------------------------------------
	//---- Object Methods to make this class work in a Hashtable
	//-----------------------------------------------------------------------
	public int hashCode()
	{ return _hash;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)			// same object
			return true;

		// Equality depends only on the handle bytes; _resid is ignored.
		if (_hash != obj.hashCode())
			return false;			// hash codes don't match

		byte[] tstb;
		try {
			tstb =((ResourceHandle)obj).getXAHandle();
		}
		catch (ClassCastException e) { return false; }

		if (tstb.length != _xahandle.length)
			return false;
		for (int i=0; i<_xahandle.length; i++)
			if (_xahandle[i] != tstb[i])
				return false;
		return true;
	}
}
