/*
 * Pairs a status integer with a reference count and a global transaction ID. When delRef drops the
 * count to zero after an ID has been set, it clears that ID from the manager and logs it as done.
 */
package com.syrorio.jts.core;

class TransStatus
{
    private int                 _status;
    private int                 _refcnt;
    private GlobalTransactionID _xid;


    TransStatus(int status)
    {
        setStatus(status);
        _refcnt = 0;
        _xid = null;
    }

    int
    getStatus()
    {
        return _status;
    }

    void
    setStatus(int status)
    {
        _status = status;
    }

    synchronized boolean
    setXid(GlobalTransactionID xid)
    {
        _xid = xid;
        // Returns whether references are still held, which tells the caller that cleanup waits for
        // the last delRef.
        return _refcnt > 0;
    }

    synchronized void
    addRef()
    {
        _refcnt++;
    }

    synchronized void
    delRef(TransactionManagerImpl tm)
    {
        if (--_refcnt == 0 && _xid != null)
        {
            tm.clearTransactionXid(_xid);
            tm.logXidDone(_xid, true);
        }
    }
}

// end-of-file
