/*
 * Translates between XAResource prepare return codes and CosTransactions Vote values, and gives a
 * readable name for a vote.
 */
package com.syrorio.jts.core;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.omg.CosTransactions.Vote;

class VoteMap {

    static Vote XAtoVote(int i) {
        switch (i) {
        case XAResource.XA_OK:
            return Vote.VoteCommit;
        case XAResource.XA_RDONLY:
            return Vote.VoteReadOnly;
        // Any other code maps to VoteRollback.
        default:
            return Vote.VoteRollback;
        }
    }

    /**
     * VoteRollback, or any other vote, is reported by throwing an XAException with XA_RBROLLBACK
     * instead of returning a code.
     */
    static int VoteToXA(Vote v) throws XAException {
        if (v.equals(Vote.VoteCommit))
            return XAResource.XA_OK;
        if (v.equals(Vote.VoteReadOnly))
            return XAResource.XA_RDONLY;
        // if unknown ...
        throw new XAException(XAException.XA_RBROLLBACK);
    }

    static String toString(Vote v) {
        if (v.equals(Vote.VoteCommit))
            return "VoteCommit";
        if (v.equals(Vote.VoteReadOnly))
            return "VoteReadOnly";
            
        // Other votes, including VoteRollback, print as "Vote?" followed by the vote's own string
        // form.
        return "Vote?" + v;
    }



}
