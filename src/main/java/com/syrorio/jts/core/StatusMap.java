/*
 * Translates transaction status between the integer constants of javax.transaction.Status and the
 * OTS org.omg.CosTransactions.Status objects, in both directions, and renders either form as its
 * constant name for display. The four static methods share no state. Each is a fixed lookup over
 * the same ten statuses, and any value outside them maps to the unknown status or to its name.
 * TransactionCurrentImpl.get_status uses the XA-to-OTS direction to answer the OTS Current
 * interface from the transaction manager's integer status.
 */
package com.syrorio.jts.core;

import org.omg.CosTransactions.Status;

//////////////////////////////////////////////////////////////////////////////
// StatusMap - maps XA/Transaction status values to OTS status values
//////////////////////////////////////////////////////////////////////////////

public class StatusMap
{
    // convert an XAStatus value to an OTS status
    static Status
    XAStatus_to_CosStatus(int xaStatus)
    {
        Status status;

        // Each case picks the OTS status of the same meaning. For example, STATUS_PREPARING yields
        // StatusPreparing.
        switch (xaStatus)
        {
            // Case labels must be compile-time constants, and the javax.transaction.Status fields
            // are static final ints. That is why a switch works here, while the OTS direction
            // needs a chain of equals tests on objects.
            case javax.transaction.Status.STATUS_ACTIVE:
                status = Status.StatusActive;
                break;
            case javax.transaction.Status.STATUS_MARKED_ROLLBACK:
                status = Status.StatusMarkedRollback;
                break;
            case javax.transaction.Status.STATUS_PREPARED:
                status = Status.StatusPrepared;
                break;
            case javax.transaction.Status.STATUS_COMMITTED:
                status = Status.StatusCommitted;
                break;
            case javax.transaction.Status.STATUS_ROLLEDBACK:
                status = Status.StatusRolledBack;
                break;
            case javax.transaction.Status.STATUS_UNKNOWN:
                status = Status.StatusUnknown;
                break;
            case javax.transaction.Status.STATUS_NO_TRANSACTION:
                status = Status.StatusNoTransaction;
                break;
            case javax.transaction.Status.STATUS_PREPARING:
                status = Status.StatusPreparing;
                break;
            case javax.transaction.Status.STATUS_COMMITTING:
                status = Status.StatusCommitting;
                break;
            case javax.transaction.Status.STATUS_ROLLING_BACK:
                status = Status.StatusRollingBack;
                break;
            // Any integer that is not one of the ten javax.transaction.Status constants, such as a
            // negative value, is reported as StatusUnknown rather than rejected, so the result is
            // never null.
            default:
                status = Status.StatusUnknown;
                break;
        }

        return status;
    }

    // convert an OTS status to an XAStatus value
    public static int
    CosStatus_to_XAStatus(Status status)
    {
        int xaStatus;

        // Status is an object, so it is compared with equals in an ordered chain, and the first
        // match wins. A null status throws NullPointerException at the first equals call.
        if (status.equals(Status.StatusActive))
            xaStatus =  javax.transaction.Status.STATUS_ACTIVE;
        else
        if (status.equals(Status.StatusMarkedRollback))
            xaStatus =  javax.transaction.Status.STATUS_MARKED_ROLLBACK;
        else
        if (status.equals(Status.StatusPrepared))
            xaStatus =  javax.transaction.Status.STATUS_PREPARED;
        else
        if (status.equals(Status.StatusCommitted))
            xaStatus =  javax.transaction.Status.STATUS_COMMITTED;
        else
        if (status.equals(Status.StatusRolledBack))
            xaStatus =  javax.transaction.Status.STATUS_ROLLEDBACK;
        else
        if (status.equals(Status.StatusUnknown))
            xaStatus =  javax.transaction.Status.STATUS_UNKNOWN;
        else
        if (status.equals(Status.StatusNoTransaction))
            xaStatus =  javax.transaction.Status.STATUS_NO_TRANSACTION;
        else
        if (status.equals(Status.StatusPreparing))
            xaStatus =  javax.transaction.Status.STATUS_PREPARING;
        else
        if (status.equals(Status.StatusCommitting))
            xaStatus =  javax.transaction.Status.STATUS_COMMITTING;
        else
        if (status.equals(Status.StatusRollingBack))
            xaStatus =  javax.transaction.Status.STATUS_ROLLING_BACK;
        else
            xaStatus =  javax.transaction.Status.STATUS_UNKNOWN;

        // An unmatched status ends as STATUS_UNKNOWN, the same fallback as the opposite direction,
        // so unknown maps back to unknown.
        return xaStatus;
    }

    // convert an XAStatus value to its name
    static String
    toString(int status)
    {
        // The strings returned are the constant names themselves, so log output reads like the
        // javax.transaction.Status field names. An unrecognised integer prints as STATUS_UNKNOWN
        // rather than as its number.
        switch (status)
        {
            case javax.transaction.Status.STATUS_ACTIVE: return "STATUS_ACTIVE";
            case javax.transaction.Status.STATUS_MARKED_ROLLBACK: return "STATUS_MARKED_ROLLBACK";
            case javax.transaction.Status.STATUS_PREPARED: return "STATUS_PREPARED";
            case javax.transaction.Status.STATUS_COMMITTED: return "STATUS_COMMITTED";
            case javax.transaction.Status.STATUS_ROLLEDBACK: return "STATUS_ROLLEDBACK";
            case javax.transaction.Status.STATUS_UNKNOWN: return "STATUS_UNKNOWN";
            case javax.transaction.Status.STATUS_NO_TRANSACTION: return "STATUS_NO_TRANSACTION";
            case javax.transaction.Status.STATUS_PREPARING: return "STATUS_PREPARING";
            case javax.transaction.Status.STATUS_COMMITTING: return "STATUS_COMMITTING";
            case javax.transaction.Status.STATUS_ROLLING_BACK: return "STATUS_ROLLING_BACK";
            default: return "STATUS_UNKNOWN";
        }
    }

    // convert an OTS status to its name
    static String
    toString(Status status)
    {
        // Unlike the other chains, this one has no explicit test for StatusUnknown. StatusUnknown,
        // and any status not listed, reaches the final else and prints as StatusUnknown.
        if (status.equals(Status.StatusActive))
            return "StatusActive";
        else
        if (status.equals(Status.StatusMarkedRollback))
            return "StatusMarkedRollback";
        else
        if (status.equals(Status.StatusPrepared))
            return "StatusPrepared";
        else
        if (status.equals(Status.StatusCommitted))
            return "StatusCommitted";
        else
        if (status.equals(Status.StatusRolledBack))
            return "StatusRolledBack";
        else
        if (status.equals(Status.StatusNoTransaction))
            return "StatusNoTransaction";
        else
        if (status.equals(Status.StatusPreparing))
            return "StatusPreparing";
        else
        if (status.equals(Status.StatusCommitting))
            return "StatusCommitting";
        else
        if (status.equals(Status.StatusRollingBack))
            return "StatusRollingBack";
        else
            return "StatusUnknown";
    }
}

// end-of-file
