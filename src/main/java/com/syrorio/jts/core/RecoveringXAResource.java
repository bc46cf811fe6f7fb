/*
 * Wraps an XAResource for recovery and records whether it was built from a ResourceXA. Only those
 * resource entries ask ResourceXA for their IOR, readiness and existence. Plain XA resources have
 * no IOR and always count as ready and existing. Every XAResource method forwards unchanged to the
 * wrapped object.
 */
package com.syrorio.jts.core;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

class RecoveringXAResource implements XAResource 
{
	XAResource _res;
	boolean _isResource;

	/**
	 * Overloads are chosen by static type, so a ResourceXA passed as a plain XAResource lands here
	 * and is not treated as a resource.
	 */
	RecoveringXAResource(XAResource r)
	{
		_isResource = false;
		_res = r;
	}

	RecoveringXAResource(ResourceXA r)
	{
		_isResource = true;
		_res = r;
	}

	boolean isResource()
	{
        return _isResource;
    }

	boolean isLocal()
	{
        return !_isResource;
    }

    String getResourceIOR()
    {
        if (_isResource)
		    return ((ResourceXA) _res).getResourceIOR();
        return null;
    }

    boolean readyForRecovery() 
    {
        if (_isResource)
		    return ((ResourceXA) _res).readyForRecovery();
        return true;
    }

    boolean existsForRecovery() 
    {
        if (_isResource)
		    return ((ResourceXA) _res).existsForRecovery();
        return true;
    }

    public void commit(Xid xid, boolean b) throws XAException
    { _res.commit(xid, b); }
    
    public void end(Xid xid, int i) throws XAException
    { _res.end(xid, i); }
    
    public void forget(Xid xid) throws XAException
    { _res.forget(xid); }
    
    public int getTransactionTimeout() throws XAException
    { return _res.getTransactionTimeout(); }
    
    public boolean isSameRM(XAResource xares) throws XAException
    { return _res.isSameRM(xares); }
    
    public int prepare(Xid xid) throws XAException
    { return _res.prepare(xid); }
    
    public Xid[] recover(int i) throws XAException
    { return _res.recover(i); }
    
    public void rollback(Xid xid) throws XAException
    { _res.rollback(xid); }
    
    public boolean setTransactionTimeout(int i) throws XAException
    { return _res.setTransactionTimeout(i); }
    
    public void start(Xid xid, int i) throws XAException
    { _res.start(xid, i); }
}
