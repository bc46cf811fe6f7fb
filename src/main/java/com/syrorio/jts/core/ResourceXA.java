/*
 * Adapts a CosTransactions Resource to the XAResource interface. It forwards commit, prepare,
 * rollback and forget to the remote object and turns CORBA and heuristic exceptions into
 * XAException codes. A proxy is built either around a live Resource or from an ORB and a
 * stringified IOR. In the second case readyForRecovery must resolve the reference before any
 * forwarding call, because those calls dereference _res directly.
 */
package com.syrorio.jts.core;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.ResourceHelper;

///////////////////////////////////////////////////////////////////////
//
// Resource Proxy object. Simply passes messages on to real resource.
//
class ResourceXA implements XAResource
{
	/**
	 * Null only for the ORB-and-IOR constructor until readyForRecovery resolves it; _ior is null
	 * for the other constructor.
	 */
	Resource       _res;		// might be null, in which case _orb->!null
	String 		   _ior;
	ORB			   _orb;

	ResourceXA(ORB orb, String ior) { _res = null; _ior = ior; _orb = orb; }
	ResourceXA(Resource rs)			{ _res = rs;   _ior = null;_orb = null;}

	/**
	 * Resolves the IOR lazily and keeps the result. COMM_FAILURE or OBJECT_NOT_EXIST leave _res
	 * null, so a later call tries again. Other throwables are printed, and the current _res
	 * decides the result.
	 */
	boolean readyForRecovery()
	{
		try
		{
			if (_res == null)
				_res = ResourceHelper.narrow(_orb.string_to_object(_ior));
			return _res != null;
		}
		catch (COMM_FAILURE x) { _res = null; }
		catch (OBJECT_NOT_EXIST x2) { _res = null; }
		catch (Throwable e) { e.printStackTrace(); }
		return _res != null;
	}

	//
	// When we resume on TM initialization in recovery mode,
	// we need to check that resources still exist.
	// (false means we could not get through to it)
	boolean existsForRecovery()
	{
		// Returns false both when the reference was never resolved and when the _non_existent call
		// throws, so an unreachable resource and a vanished one look the same here.
		if (_res != null)
		{
			try
			{	return ! _res._non_existent();
			}
			catch (Throwable e)
			{}
		}
		return false;
	}

	Resource	getResource()   { return _res; }

	String		getResourceIOR()
	{
		// For a proxy built around a live Resource, the IOR is stringified on every call. If that
		// throws, the still-null _ior is returned.
		if (_ior == null)
			try {
				return ((ObjectImpl)_res)._orb().object_to_string(_res);
			}
			catch (Exception e)
			{}
		return _ior;
	}

	byte[]		getResourceId()
	{
		try
		{
        	// Yields the bytes of the stringified IOR in the platform default charset. It returns
        	// null when _res is null or the ORB call fails, since both are caught as Exception.
        	return ((ObjectImpl)_res)._orb().object_to_string(_res).getBytes();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}


	///////////////////////////////////////////////////////////////////////
	//
	//		XAResource methods. See javax.transaction.xa.*
	//
	///////////////////////////////////////////////////////////////////////


	//
	//		xid: identifies the target transaction.
	//		onePhase: true indicates that the resource manager should use a onePhase
	//		protocol.
	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		try
		{
			if (onePhase)
                _res.commit_one_phase();
			else
				_res.commit();
		}
		catch (OBJECT_NOT_EXIST x)
		{
			// A resource that no longer exists at commit leaves the outcome unknown, so it is
			// reported as heuristic hazard.
			throw new XAException(XAException.XA_HEURHAZ);
		}
		catch (NotPrepared x2)
		{
			throw new XAException(XAException.XAER_PROTO);
		}
		catch (HeuristicRollback x3)
		{
			throw new XAException(XAException.XA_HEURRB);
		}
		catch (HeuristicMixed x4)
		{
			throw new XAException(XAException.XA_HEURMIX);
		}
		catch (HeuristicHazard x5)
		{
			throw new XAException(XAException.XA_HEURHAZ);
		}
	}

	public void end(Xid xid, int flags) throws XAException
	{}

	public void forget(Xid xid) throws XAException
	{
		try
		{
			_res.forget();
		}
		catch (COMM_FAILURE x1)
		{
			throw new XAException(XAException.XA_HEURHAZ);
		}
		catch (OBJECT_NOT_EXIST x2)
		{
			throw new XAException(XAException.XA_HEURHAZ);
		}
	}

	public int getTransactionTimeout() throws XAException
	{  
        return 0;
	}          

	// true if same resource MANAGER
	public boolean isSameRM(XAResource res) throws XAException
	{
		// Returning false makes every proxy count as its own resource manager, so branches are
		// never shared between two proxies.
		return false;		// we partition things
	}

	public int prepare(Xid xid) throws XAException
	{
		try
		{
			// VoteMap turns the CosTransactions vote into the matching XA prepare result code.
			return VoteMap.VoteToXA(_res.prepare());
		}
		catch (COMM_FAILURE x1)
		{ throw new XAException(XAException.XA_HEURHAZ); }
		catch (OBJECT_NOT_EXIST x2)
		{ throw new XAException(XAException.XA_HEURHAZ); }
		catch (HeuristicMixed x4)
		{ throw new XAException(XAException.XA_HEURMIX); }
		catch (HeuristicHazard x5)
		{ throw new XAException(XAException.XA_HEURHAZ); }
	}

	public Xid[] recover(int flag) throws XAException
	{
		return null;		// we don't recover
	}

	public void rollback(Xid xid) throws XAException
	{
		try
		{
			_res.rollback();
		}
		catch (COMM_FAILURE x1)
		{ throw new XAException(XAException.XA_HEURHAZ); }
		catch (OBJECT_NOT_EXIST x2)
		{ throw new XAException(XAException.XA_HEURHAZ); }
		catch (HeuristicCommit x3)
		{ throw new XAException(XAException.XA_HEURCOM); }
		catch (HeuristicMixed x4)
		{ throw new XAException(XAException.XA_HEURMIX); }
		catch (HeuristicHazard x5)
		{ throw new XAException(XAException.XA_HEURHAZ); }
	}

	public boolean setTransactionTimeout(int seconds) throws XAException
	{  
        return false;
	}          

	public void start(Xid xid, int flags) throws XAException
	{ 
		// Only TMJOIN is rejected; every other flag is accepted with no action, matching the empty
		// end.
		if (flags == XAResource.TMJOIN)			// joining is not supported
			throw new XAException(XAException.XAER_INVAL);
	}          
}
