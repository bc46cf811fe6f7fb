/*
 * Wraps one XAResource together with its Xid and an optional link to another TransResource it has
 * joined. It tracks two states. _state is this wrapper's own branch state, moved by XAstart and
 * XAend. _allstate is an active/suspended flag that lives on the joined-to wrapper when there is
 * one, so every wrapper joined to it shares a single flag. Prepare, commit and rollback reach the
 * resource only when the wrapper has not joined another; a joined wrapper votes XA_OK and sends
 * nothing.
 */
package com.syrorio.jts.core;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * <UL>
 * <LI>XAResource wrapper class
 * </UL>
 */
class TransResource
{
    /**
     * These are the branch states held in _state and _allstate. Apart from setState, the methods
     * here assign only ACTIVE, SUSPENDED, COMPLETED and FAILED.
     */
    static final int   RESSTATE_INACTIVE  = 0;
    static final int   RESSTATE_ACTIVE    = 1;
    static final int   RESSTATE_SUSPENDED = 2;
    static final int   RESSTATE_COMPLETED = 3;
    static final int   RESSTATE_FAILED    = 4;
    static final int   RESSTATE_PREPARED  = 5;
    static final int   RESSTATE_PREPRDONLY= 6;

    /**
     * The kind of wrapped resource, worked out lazily by type() from the resource's runtime class.
     */
    static final int   RESTYPE_Unknown    = 0;
    static final int   RESTYPE_XAResource = 1;
    static final int   RESTYPE_Resource   = 2;
    static final int   RESTYPE_Resource1PH= 3;

    private int          _state     = RESSTATE_INACTIVE;
    private int          _allstate  = RESSTATE_INACTIVE;
    private XAResource   _xares     = null;
    /**
     * The wrapper this one joined, or null. When it is set, the shared active flag is read and
     * written on it, and prepare, commit and rollback are not sent from here.
     */
    private TransResource _tajoin   = null;
    private Xid          _xid       = null;
    private int          _type;

    //
    // CTOR
    //

    TransResource(XAResource xares, TransResource tajoin, Xid xid)
    {
        _xares = xares;
        _tajoin = tajoin;
        _xid = xid;
        _type = RESTYPE_Unknown;                       // type is decided later
    }

    int
    type()
    {
        // The type is computed on the first call and cached; Unknown is only the starting value. A
        // resource that is not a ResourceXA counts as a plain XAResource. A ResourceXA that is
        // also a Resource1PH gets RESTYPE_Resource1PH, and any other ResourceXA gets
        // RESTYPE_Resource.
        if (_type == RESTYPE_Unknown)
        {
            if (!(_xares instanceof ResourceXA))
            {
                _type = RESTYPE_XAResource;
            }
            else
            if (_xares instanceof Resource1PH)
            {
                _type = RESTYPE_Resource1PH;
            }
            else
            {
                _type = RESTYPE_Resource;
            }
        }
        return _type;
    }

    int
    getState()
    {
        return _state;
    }

    void
    setState(int state)
    {
        this._state = state;
    }

    //
    // getXAResource
    //

    XAResource
    getXAResource()
    {
        return _xares;
    }

    //
    // getXid
    //

    Xid
    getXid()
    {
        return _xid;
    }

    //
    // hasJoined
    //

    boolean
    hasJoined()
    {
        return _tajoin != null;
    }

    //
    // toString
    //
    ////////////////////////////////////////////////////////////////////

    public String
    toString()
    {
        return _xares == null ? "null" : _xares.toString();
    }

    ////////////////////////////////////////////////////////////////////
    //
    // ACTIVITY METHODS (FOR JOINED TRANSACTIONS)
    //
    ////////////////////////////////////////////////////////////////////

    void
    setActive()
    {
        if (hasJoined())
        {
            // The flag is written on the joined-to wrapper, so every wrapper sharing it sees the
            // group as active.
            _tajoin._allstate = RESSTATE_ACTIVE;
        }
        else
        {
            _allstate = RESSTATE_ACTIVE;
        }
    }

    void
    clrActive()
    {
        if (hasJoined())
        {
            _tajoin._allstate = RESSTATE_SUSPENDED;
        }
        else
        {
            _allstate = RESSTATE_SUSPENDED;
        }
    }

    boolean
    isActive()
    {
        if (hasJoined())
        {
            return _tajoin._allstate == RESSTATE_ACTIVE;
        }
        else
        {
            return _allstate == RESSTATE_ACTIVE;
        }
    }

    boolean
    isActiveInGroup()
    {
        // True only when the shared flag is active and this wrapper is itself started. For
        // example, after XAstart it answers true. After XAend with TMSUSPEND its _state is
        // SUSPENDED and the shared flag is cleared, so it answers false.
        if (isActive())
        {
            return this._state == RESSTATE_ACTIVE;
        }
        else
        {
            return false; 
        }
    }

    //
    // XAstart (JOINED ACTIVATION)
    //

    void
    XAstart(int flags) throws XAException
    {
        // The resource is called first. If start throws, neither the shared flag nor _state
        // changes.
        _xares.start(_xid, flags);
        setActive();
        this._state = RESSTATE_ACTIVE;
    }

    void
    XAend(int flags) throws XAException
    {
        _xares.end(_xid, flags);

        // Flags other than the three listed leave _state as it was, but the shared flag below is
        // cleared in every case.
        switch (flags)
        {
           case XAResource.TMSUSPEND:
                this._state = TransResource.RESSTATE_SUSPENDED;
                break;
           case XAResource.TMSUCCESS:
                this._state = TransResource.RESSTATE_COMPLETED;
                break;
           case XAResource.TMFAIL:
                this._state = TransResource.RESSTATE_FAILED;
                break;
        }

        // Ending any one member marks the whole shared group suspended, which also turns
        // isActiveInGroup false for the other members.
        clrActive();
    }

    void
    XArollback() throws XAException
    {
        if (!hasJoined())
            _xares.rollback(_xid);
    }

    int
    XAprepare() throws XAException
    {
        // A joined wrapper votes XA_OK without contacting its resource. Only a wrapper that joined
        // none calls prepare.
        if (hasJoined())
        {
            return XAResource.XA_OK;
        }
        else
        {
            // The vote, such as XA_OK or XA_RDONLY, is returned unchanged; a refusal arrives as an
            // XAException.
            int vote = _xares.prepare(_xid);
            return vote;
        }
    }

    void
    XAcommit(boolean flags) throws XAException
    {
        if (!hasJoined())
            _xares.commit(_xid, flags);
    }

    void
    XAforget() throws XAException
    {
        // Unlike commit, prepare and rollback, forget is sent even when this wrapper has joined
        // another.
        _xares.forget(_xid);
    }

    byte[]
    getXAResourceId(TransactionManagerImpl tm)
    {
        // A plain XAResource gets its id from the transaction manager, while any ResourceXA
        // supplies its own through getResourceId.
        if (type() == RESTYPE_XAResource)
            return tm.getXAResourceId(_xares);
        else
            return ((ResourceXA)_xares).getResourceId();
    }
}

// end-of-file
