package com.syrorio.jts.core;

import com.syrorio.jts.api.OnePhaseResource;
import com.syrorio.jts.util.ErrorMessages;
import com.syrorio.jts.util.LogException;
import com.syrorio.jts.util.LogRecord;
import com.syrorio.jts.util.PairList;

import java.io.IOException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * Coordinates one transaction locally: any number of XA resources plus at most one one-phase
 * resource. Commit runs in one phase or two phases depending on how many participants were
 * enlisted.
 */
public class NativeTransaction extends TransactionImpl {

	/**
	 * A timeout of zero or less registers no timer and leaves _transactionTime at -1. With timeout
	 * 30000 the deadline is the current time plus 30000 ms.
	 */
	NativeTransaction(TransactionManagerImpl tm, long timeout) {
		super(tm);
		_xid = null;
		_status.setStatus(Status.STATUS_ACTIVE);
		clearOnePhaseResource();
		_resources = new PairList();
		_syncs = null;

		if (timeout > 0) {
			_transactionTime = System.currentTimeMillis() + timeout;
			_tm.getTimeOutTimer().registerTimer(this, timeout, this);
		} else
			_transactionTime = -1L;
	}

	/**
	 * Caps the enlist count at 2: 0 means none, 1 means one participant, 2 means more. commit()
	 * picks one phase only for 1, so a second enlist, even of the same XA resource, forces
	 * two-phase commit.
	 */
	private void promoteEnlistState() {
		if (_state < CASE1)
			_state = CASE1;
		else if (_state < CASE2)
			_state = CASE2;
	}

	public synchronized boolean enlistResource(XAResource res)
			throws javax.transaction.RollbackException, IllegalStateException, javax.transaction.SystemException {

		// A null resource is not enlisted.
		if (res == null) {
			if (_debug) dp("enlist(NULL)->false");
			return false;
		}

		int status = getStatus();
		// Enlisting is allowed only while active or marked for rollback. A rolling-back or
		// rolled-back transaction gives RollbackException, whose message depends on whether it
		// timed out. Any other status gives IllegalStateException.
		if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK) { /**/
		} else if (status==javax.transaction.Status.STATUS_ROLLING_BACK ||
			status==javax.transaction.Status.STATUS_ROLLEDBACK) {
			if (_debug) dp("enlist(" + res + ")->RollbackException");
			if (isTimedOut()) {
				throw new javax.transaction.RollbackException(ErrorMessages.getResString(ErrorMessages.ERR_ENLIST_TX_TIMEOUT));
			} else {
				throw new javax.transaction.RollbackException(ErrorMessages.getResString(ErrorMessages.ERR_ENLIST_ROLLBACK));
			}
		} else {
			if (_debug) dp("enlist-IllegalState(!Active)(" + res + ")");
			throw new IllegalStateException(ErrorMessages.getResString(ErrorMessages.ERR_ENLIST_INACTIVE) + " " + StatusMap.toString(status));
		}

		if (res instanceof OnePhaseResource) {
			// Only one one-phase resource may take part in the transaction;
			// enlisting it again resumes its branch.
			ensureXid();
			if (_1PHresource!=null) {
				// A second, different one-phase resource is refused.
				if (res != _1PHresource)
					throw new IllegalStateException(ErrorMessages.getResString(ErrorMessages.ERR_ENLIST_MULTIPLE_1PH));
				try {
					_1PHresource.start(_xid, XAResource.TMRESUME);
					if (_debug) dp("enlist-StartResume Ok(" + res + ")");
				} catch (XAException e) {
					if (_debug) dpXAExc(e, "enlist-StartResume Exc:" + xaerr(e) + "(" + res + ")");
					_1PHresourceState = TransResource.RESSTATE_FAILED;
					throw genSystemException(e);
				}
				_1PHresourceState = TransResource.RESSTATE_ACTIVE;
			} else {
				// If the transaction is not marked for rollback, attempt to flow
				// a start (with no flags).
				if (status != Status.STATUS_MARKED_ROLLBACK) {
					try {
						res.start(_xid, XAResource.TMNOFLAGS);
						if (_debug) dp("enlist-StartNoFLag Ok(" + res + ")");
					} catch (XAException e) {
						if (_debug) dpXAExc(e, "enlist-StartNoFLag Exc:" + xaerr(e) + "(" + res + ")");
						_1PHresourceState = TransResource.RESSTATE_FAILED;
						throw genSystemException(e);
					}
					_1PHresource = (OnePhaseResource) res;
					_1PHresourceState = TransResource.RESSTATE_ACTIVE;
					promoteEnlistState();
				}
			}

		} else {

			// The promotion runs before the lookup below, so resuming or joining an already
			// enlisted branch also raises _state.
			ensureXid();
			promoteEnlistState();

			// If the resource is already enlisted, resume or join its branch.
			// Otherwise join the branch of a resource at the same RM
			// (isSameRM()), or start a new branch with no flags.
			TransResource br = (TransResource) _resources.get(res);
			if (br != null) {

				try {
					// A suspended branch is resumed, any other is joined.
					if (br.getState() == TransResource.RESSTATE_SUSPENDED) {
						br.XAstart(XAResource.TMRESUME);
					} else {
						br.XAstart(XAResource.TMJOIN);
					}
					if (_debug) dp("enlist-StartResume Ok(" + br + ")");
				} catch (XAException e) {
					if (_debug) dpXAExc(e, "enlist-StartResume Exc:" + xaerr(e) + "(" + br + ")");
					br.setState(TransResource.RESSTATE_FAILED);
					throw genSystemException(e);
				}

			} else {

				PairList resl;

				// If the transaction is not marked for rollback, attempt to flow
				// a start.
				if (status != Status.STATUS_MARKED_ROLLBACK) {

					for (resl = _resources.next(); resl != null; resl = resl.next()) {

						TransResource other = (TransResource) resl.valueB();

						// Skip resources that have joined once.
						if (other.hasJoined())
							continue;

						try {
							// Here we will test if the resource is same RM, then try
							// to join
							if (other.getXAResource().isSameRM(res)) {

								// Joining while the matching branch is still active may block
								// inside the database.
								if (other.isActive() && _warning)
									dw("enlist-StartJoin w/Active resources. This Database call can block indefinitely");

								// Join the branch of the matching resource.
								br = new TransResource(res, other, _xid);
								br.XAstart(XAResource.TMJOIN);
								if (_debug) dp("enlist-StartJoin Ok(" + res + ") " + _xid.dbg());
								// The first resource at the same RM wins; the rest are not
								// checked.
								break;
							}

						} catch (XAException e1) {
							if (_debug) dpXAExc(e1, "enlist-StartJoin Exc:" + xaerr(e1) + "(" + res + ")");
							// A failure here aborts the enlist with nothing added to _resources.
							throw genSystemException(e1);
						}
					}

					// Now, there are no same RMs that are matched.
					if (br == null) {
						try {
							// Here, go thru no flags.
							br = new TransResource(res, null, _xid);
							br.XAstart(XAResource.TMNOFLAGS);
							if (_debug) dp("enlist-StartNoFLag Ok(" + res + ") " + _xid.dbg());
						} catch (XAException e1) {
							if (_debug) dpXAExc(e1, "enlist-StartNoFLag Exc:" + xaerr(e1) + "(" + res + ")");
							throw genSystemException(e1);
						}
					}

					// Now we can safely add the XAResource.
					_resources.put(res, br);

				}
			}
		}
		// Work is resumed or joined even when marked for rollback, but the caller is still told
		// the transaction will roll back.
		if (status==javax.transaction.Status.STATUS_MARKED_ROLLBACK)
			throw new javax.transaction.RollbackException();

		return true;
	}

	/**
	 * Returns false for null or for an XA resource that was never enlisted. A one-phase resource
	 * must be the enlisted one and currently started.
	 */
	public synchronized boolean delistResource(XAResource res, int flags)
			throws IllegalStateException, javax.transaction.SystemException {

		if (res == null)
			return false;

		int status = getStatus();
		if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK) { /**/
		} else {
			if (_debug) dp("delist-IllegalState(!Active)(" + res + ")");
			if (status==javax.transaction.Status.STATUS_ROLLING_BACK ||
				status==javax.transaction.Status.STATUS_ROLLEDBACK) {
				if (isTimedOut()) {
					throw new IllegalStateException(ErrorMessages.getResString(ErrorMessages.ERR_DELIST_TX_TIMEOUT));
				}
				throw new IllegalStateException(ErrorMessages.getResString(ErrorMessages.ERR_DELIST_ROLLBACK));
			}
			throw new IllegalStateException(ErrorMessages.getResString(ErrorMessages.ERR_DELIST_INACTIVE) + " " + StatusMap.toString(status));
		}

		if (res instanceof OnePhaseResource) {

			if (res != _1PHresource) {
				if (_debug) dp("delist-IllegalState(1PH!=xares)(" + res + ")");
				throw new IllegalStateException();
			}
			if (_1PHresourceState != TransResource.RESSTATE_ACTIVE) {
				if (_debug) dp("delist-IllegalState(!Active)(" + res + ")");
				throw new IllegalStateException();
			}
			try {
				_1PHresource.end(_xid, flags);
				if (_debug) dp("delist-End " + xaresourceflag(flags) + "(" + res + ")");
				// TMSUSPEND gives SUSPENDED, TMSUCCESS COMPLETED and TMFAIL FAILED. Any other flag
				// leaves the state as it was.
				switch (flags) {
					case XAResource.TMSUSPEND : {
						_1PHresourceState = TransResource.RESSTATE_SUSPENDED;
						break;
					}
					case XAResource.TMSUCCESS : {
						_1PHresourceState = TransResource.RESSTATE_COMPLETED;
						break;
					}
					case XAResource.TMFAIL : {
						_1PHresourceState = TransResource.RESSTATE_FAILED;
						break;
					}
				}
			} catch (XAException e) {
				if (_debug) dpXAExc(e, "delist-End Exc:" + xaerr(e) + "(" + res + ")");
				_1PHresourceState = TransResource.RESSTATE_FAILED;
				throw genSystemException(e);
			}

		} else {
			TransResource br = (TransResource) _resources.get(res);
			if (br == null)
				return false;

			if (br.getState() != TransResource.RESSTATE_ACTIVE) {
				if (_debug) dp("delist-IllegalState(!Active)(" + br + ")");
				throw new IllegalStateException();
			}
			try {
				br.XAend(flags);
				if (_debug) dp("delist-End " + xaresourceflag(flags) + "(" + br + ")");
			} catch (XAException e) {
				if (_debug) dpXAExc(e, "delist-End Exc:" + xaerr(e) + "(" + br + ")");
				br.setState(TransResource.RESSTATE_FAILED);
				throw genSystemException(e);
			}
		}
		return true;
	}

	public synchronized void rollback() throws IllegalStateException, javax.transaction.SystemException {
		int status = getStatus();

		if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK) {
			if (_debug) dp("rollback->IllegalStateException(" + StatusMap.toString(status) + ")");
			throw new IllegalStateException();
		}
		// A rollback during commit, including one from a beforeCompletion synchronization, is
		// refused. Such callers must mark the transaction for rollback instead.
		if (_committing) {
			if (_debug) dp("rollback->IllegalStateException(commiting)");
			throw new IllegalStateException();
		}

		Exception e = null;

		// Cancels the timer registered in the constructor before the work is undone.
		_tm.getTimeOutTimer().recallTimer(this);

		e = rollback_work();

		notifyAfterCompletion();

		releaseXid();
		deregisterResources();

		_tm.notifyTransactionCompleted(this,false);

		// The error is thrown only after synchronizations, xid release, deregistration and the
		// manager notification have run.
		if (e != null)
			throw genSystemException(e);

	}

	/**
	 * Every branch is ended before any is rolled back. Errors are collected, not thrown, so all
	 * branches are always attempted.
	 */
	private Exception rollback_work() {

		Exception e = null;

		_status.setStatus(Status.STATUS_ROLLING_BACK);
		Exception e1;
		PairList resl;

		if (_1PHresource != null) {
			// rollback_1PH will pass back rollback exceptions.
			e1 = rollback_1PH();
			e = addException(e, e1);
			clearOnePhaseResource();
		}
		// Do an end on any active resources.
		for (resl = _resources.next(); resl != null; resl = resl.next()) {
			e1 = do_XAend((TransResource) resl.valueB(), "rollback");
			if (e1 != null)
				e = addException(e, e1);
		}
		// Rollback all resources.
		for (resl = _resources.next(); resl != null; resl = resl.next()) {
			TransResource br = (TransResource) resl.valueB();
			try {
				br.XArollback();
				if (_debug) dp("rollback-Rollback Ok(" + br + ")");
			} catch (XAException e2) {
				if (_debug) dpXAExc(e2, "rollback-Rollback Exc:" + xaerr(e2) + "(" + br + ")");
				// Only failures of ended branches are reported.
				if (br.getState() == TransResource.RESSTATE_COMPLETED) {
					e = addException(e, e2);
				}
			} catch (Exception e2) {
				if (_debug) dp("rollback-Rollback Exc:" + e2 + " (" + br + ")");
				if (_debug) e2.printStackTrace();
				// Only failures of ended branches are reported.
				if (br.getState() == TransResource.RESSTATE_COMPLETED) {
					e = addException(e, e2);
				}
			}
			// Every branch ends inactive whatever the rollback outcome.
			br.setState(TransResource.RESSTATE_INACTIVE);
		}
		_status.setStatus(Status.STATUS_ROLLEDBACK);
		return e;
	}

	/**
	 * Only a started or suspended branch gets an end. Other states return null, and
	 * _1PHresourceState is not updated here.
	 */
	Exception do_XAend1PH(String debugString) {
		XAException ex = null;
		switch (_1PHresourceState) {
			case TransResource.RESSTATE_ACTIVE :
			case TransResource.RESSTATE_SUSPENDED :
				try {
					_1PHresource.end(_xid, XAResource.TMSUCCESS);
					if (_debug) dp(debugString + "-EndSuccess Ok(" + _1PHresource + ")");
				} catch (XAException e) {
					if (_debug) dpXAExc(e, debugString + "-EndSuccess Exc:" + xaerr(e) + "(" + _1PHresource + ")");
					ex = e;
				}
				break;
		}
		return ex;
	}

	protected Exception rollback_1PH() {
		// Do an end() on the branch of the 1PH resource.
		XAException e = null;

		if (_1PHresource != null) {

			// The end result is ignored; only the rollback failure is returned.
			do_XAend1PH("rollback1PH");

			try {
				_1PHresource.rollback(_xid);
				if (_debug) dp("rollback-Rollback Ok(" + _1PHresource + ")");
			} catch (XAException e2) {
				if (_debug) dpXAExc(e2, "rollback-Rollback Exc:" + xaerr(e2) + "(" + _1PHresource + ")");
				e = e2;
			}
		}
		return e;
	}

	public synchronized void commit()
			throws javax.transaction.RollbackException, javax.transaction.HeuristicMixedException, javax.transaction.HeuristicRollbackException,
			SecurityException, IllegalStateException, javax.transaction.SystemException {

		Exception e = null;
		int status = getStatus();

		// _committing is separate from _status because _status mirrors the
		// XA state of this transaction's work.
		// Separately we want to note that this entry is taken for the commit.
		// This method is synchronized on the object, hence the _committing test is safe.
		// A transaction marked for rollback goes on below, where it is rolled back.
		if ((status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK) || _committing) {
			if (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_ROLLING_BACK) {
				if (_debug) dp("commit()->RollbackException()");

				throw new javax.transaction.RollbackException();
			}
			if (_debug) dp("commit()-IllegalStateException(" + StatusMap.toString(status) + ")");
			throw new IllegalStateException();
		}
		// Set before beforeCompletion so a second commit or a rollback() issued from a
		// synchronization is refused.
		_committing = true;

		if (_tm._failure != null)
			FAIL_COMMIT_BEFORE_COMPLETION(_xid, null);

		_tm.getTimeOutTimer().recallTimer(this);

		notifyBeforeCompletion();

		// Re-read because beforeCompletion callbacks may have marked the transaction for rollback.
		status = getStatus();

		if (status == Status.STATUS_MARKED_ROLLBACK) {
			// This was a rollback -- rollback all changes.
			e = rollback_work();
			// A clean rollback still reports RollbackException to the committer.
			if (e == null)
				e = new javax.transaction.RollbackException();

		} else if (status != Status.STATUS_ACTIVE) {
			// Not active or marked for rollback.
			e = new javax.transaction.RollbackException();
		} else {
			switch (_state) {
				// Nothing was enlisted, so there is nothing to commit.
				case CASE0 : {
					_status.setStatus(Status.STATUS_COMMITTED);
					break;
				}

				case CASE1 : { // only 1 phase.
					_status.setStatus(Status.STATUS_COMMITTING);

					// A single resource commits in one phase; otherwise fall
					// back to the two phase commit.
					if ((_resources.size() == 0 && _1PHresource != null) || (_resources.size() == 1 && _1PHresource == null)) {
						e = commit_1PH();

					} else {
						if (_debug) dp("WARNING: commit1PH w/" + _resources.size() + "res and " + (_1PHresource != null));
						e = commit_2PH();
					}
					break;
				}

				case CASE2 :
				case CASE3 : { // two phase commit
					_status.setStatus(Status.STATUS_PREPARING);
					e = commit_2PH();
					break;
				}

				default : {
					throw new NO_IMPLEMENT();
				}
			}
		}

		clearOnePhaseResource();

		if (_tm._failure != null)
			FAIL_COMMIT_AFTER_COMPLETION(_xid, _status.getStatus());

		notifyAfterCompletion();
		releaseXid();

		int finalStatus = _status.getStatus();
		_tm.notifyTransactionCompleted(this, (finalStatus==Status.STATUS_COMMITTED) );

 		// Rethrown last so completion handling runs before the caller sees the outcome.
 		rethrowCommitException(e);
	}

	/**
	 * Heuristic and rollback exceptions pass through unchanged; anything else is wrapped as
	 * SystemException.
	 */
	protected void rethrowCommitException(Exception e)
			throws javax.transaction.RollbackException, javax.transaction.HeuristicMixedException, javax.transaction.HeuristicRollbackException, javax.transaction.SystemException {

		if (e != null) {
			if (e instanceof javax.transaction.RollbackException) {
				throw (javax.transaction.RollbackException) e;
			} else if (e instanceof javax.transaction.HeuristicMixedException) {
				throw (javax.transaction.HeuristicMixedException) e;
			} else if (e instanceof javax.transaction.HeuristicRollbackException) {
				throw (javax.transaction.HeuristicRollbackException) e;
			} else {
				throw genSystemException(e);
			}
		}
	}

	/**
	 * From commit_2PH_commitAll only the one-phase branch is taken. The status set at the end is
	 * then overwritten by the caller.
	 */
	private Exception commit_1PH() {

		CommitArg cArg;
		TransResource first;
		Exception e = null;

		// The single resource is either the one-phase resource or a single
		// two-phase resource.

		if (_1PHresource == null) {

			// Its a 2PH resource.

			cArg = new CommitArg();
			first = (TransResource) _resources.getFirst();
			// With no resource at all, e stays null and the status becomes COMMITTED.
			if (first != null) {

				if (_tm._failure != null)
					FAIL_COMMIT_1PH_COMMIT_BEFORE(_xid, first.getXAResource());

				// Do / Redo the end of this resource.
				e = do_XAend(first, "commit1PH");

				if (e == null) {
					try {
						first.XAcommit(true);
						if (_debug) dp("commit1PH-Commit(true) Ok(" + first + ")");
					} catch (COMM_FAILURE ce) {
						e = ce;
					} catch (OBJECT_NOT_EXIST e1) {
						e = e1;
					} catch (XAException e1) {
						e = e1;
					}
				}

				// On failure, try to roll the branch back.
				if (e != null) {
					try {
						first.XArollback();
					} catch (Throwable ignored) {
						// Ignore
					}
				}
			}

		} else {

			if (_tm._failure != null)
				FAIL_COMMIT_1PH_COMMIT_BEFORE(_xid, _1PHresource);

			try {
				e = do_XAend1PH("commit1PH");
				// A failed end is followed by rollback. A failed commit is returned without a
				// rollback.
				if (e != null) {
					try {
						_1PHresource.rollback(_xid);
					} catch (Throwable ignored) {
						// Ignore
					}
				} else {
					try {
						_1PHresource.commit(_xid, true);
					} catch (Exception e2) {
						e = e2;
					}
				}
			} finally {

				if (_tm._failure != null)
					FAIL_COMMIT_1PH_COMMIT_AFTER(_xid, _1PHresource);

				clearOnePhaseResource();
			}
		}

		if (e != null) {
			_status.setStatus(Status.STATUS_ROLLEDBACK);
		} else {
			_status.setStatus(Status.STATUS_COMMITTED);
		}
		return e;
	}

	/**
	 * Steps run in this order: log create, prepare, log prepare, commit, log done. Each step
	 * checks cArg._commit, so a failure anywhere turns the commit step into a rollback. Only the
	 * first exception is returned.
	 */
	private Exception commit_2PH() {

		CommitArg cArg = new CommitArg();

		if (_tm._failure != null)
			FAIL_COMMIT_2PH_PREPARE_START(_xid, _resources.size());

		// Run 2 phase commit.
		// Start the 2phase commit process with a log create operation.
		commit_2PH_logCreate(cArg);

		commit_2PH_prepareAll(cArg);

		commit_2PH_logPrepare(cArg);

		commit_2PH_commitAll(cArg);

		commit_2PH_logCommit(cArg);

		return cArg._ex;
	}

	protected LogRecord createPrepareRecord()
			throws IOException, LogException {

		// Fixed record type code, followed by the transaction xid.
		LogRecord ret = new LogRecord(LogRecord.TYPE_ROOT_PREPARED);
		_xid.output(ret);
		return ret;
	}

	/**
	 * Record layout: xid, resource count, then one id per resource. The loop continues after a
	 * failed id, but the record is kept only if every id was written.
	 */
	protected boolean commit_2PH_logCreate(CommitArg cArg) {

		LogRecord logRec = null;
		PairList resl;
		TransResource resa;

		// The record holds the id of every resource; it is kept only if
		// all of them could be written.

		try {

			logRec = createPrepareRecord();
			logRec.writeInt(_resources.size());

			if (_debug) dp("commitLOG: " + _resources.size());
			for (resl = _resources.next(); resl != null; resl = resl.next()) {

				resa = (TransResource) resl.valueB();
				if (_debug) dp("commitLOG: " + resl + " (" + resa + ")");

				if (!_tm.writeResId(logRec, resa)) {
					if (_debug) dp("commit-SystemException(resid==null)(" + resa + ")");
					cArg._commit = false;
					cArg.setException(genSystemException(ErrorMessages.ERR_RESOURCE_HANDLE));
				}
			}
		} catch (Exception e) {
			cArg._commit = false;
			cArg.setException(genSystemException(ErrorMessages.ERR_LOGRECORD_WRITE));
		}

		if (cArg._commit)
			cArg._record = logRec;

		return cArg._commit;
	}

	/**
	 * Grouped branches are ended first, then any branch still started or suspended. Prepare stops
	 * at the first failure.
	 */
	protected boolean commit_2PH_prepareAll(CommitArg cArg) {

		// Here, for all resources.
		//    1.  Flow xa end(TMSUCCESS) request.
		//    2.  Flow xa_prepare request.
		// On errors, sets cArg._commit = false.
		PairList resl;
		Exception e;

		// Set the transaction state to preparing.
		if (cArg._commit) {
			_status.setStatus(Status.STATUS_PREPARING);
		}
		// Do an end() on any resources active in a group.
		for (resl = _resources.next(); resl != null; resl = resl.next()) {
			e = commit_XAendPrep((TransResource) resl.valueB());
			if (e != null) {
				cArg._commit = false;
				cArg.setException(e);
			}
		}
		// Do an end() on any active or suspended resources.
		for (resl = _resources.next(); resl != null; resl = resl.next()) {
			e = do_XAend((TransResource) resl.valueB(), "commit");
			if (e != null) {
				cArg._commit = false;
				cArg.setException(e);
			}
		}
		// Attempt prepare operation on all the resources.
		cArg._prepstat = XAResource.XA_RDONLY;
		for (resl = _resources.next(); cArg._commit && resl != null; resl = resl.next()) {
			commit_2PH_prepareOne(cArg, (TransResource) resl.valueB());
		}
		if (cArg._commit) {
			_status.setStatus(Status.STATUS_PREPARED);
		} else {
			_status.setStatus(Status.STATUS_MARKED_ROLLBACK);
		}
		return cArg._commit;
	}

	protected Exception commit_XAendPrep(TransResource resa) {
		XAException e = null;

		// The branch is ended (RESSTATE_COMPLETED), so the do_XAend pass skips it.
		if (resa.isActiveInGroup()) {
			try {
				resa.XAend(XAResource.TMSUCCESS);
				resa.setState(TransResource.RESSTATE_COMPLETED);
				if (_debug) dp("commit-EndSuccess Ok(" + resa + ")");
			} catch (XAException e1) {
				resa.setState(TransResource.RESSTATE_FAILED);
				if (_debug) dpXAExc(e1, "commit-EndSuccess Exc:" + xaerr(e1) + "(" + resa + ")");
				e = e1;
			}
		}
		return e;
	}

	protected Exception do_XAend(TransResource resa, String action) {
		Exception e = null;
		switch (resa.getState()) {
			case TransResource.RESSTATE_ACTIVE : {
				try {
					resa.XAend(XAResource.TMSUCCESS);
					resa.setState(TransResource.RESSTATE_COMPLETED);
					if (_debug) dp(action + "-EndSuccess Ok(" + resa + ")");
				} catch (XAException e1) {
					resa.setState(TransResource.RESSTATE_FAILED);
					if (_debug) dpXAExc(e1, action + "-EndSuccess Exc:" + xaerr(e1) + "(" + resa + ")");
					e = e1;
				}
				break;
			}
			// A suspended branch whose end fails is resumed and ended again. Any failure in that
			// sequence leaves it failed.
			case TransResource.RESSTATE_SUSPENDED : {
				try {
					try {
						resa.XAend(XAResource.TMSUCCESS);
						resa.setState(TransResource.RESSTATE_COMPLETED);
						if (_debug) dp(action + "-EndSuccess Ok(" + resa + ")");
					} catch (XAException e1) {

						// If the end fails, resume the branch and end it again.
						if (_debug) dp(action + "-EndSuccess Err:" + xaerr(e1) + "(" + resa + ")");
						resa.XAstart(XAResource.TMRESUME);
						if (_debug) dp(action + "-StartResume Ok(" + resa + ")");
						resa.XAend(XAResource.TMSUCCESS);
						if (_debug) dp(action + "-EndSuccess Ok(" + resa + ")");
						resa.setState(TransResource.RESSTATE_COMPLETED);
					}
				} catch (XAException e1) {
					resa.setState(TransResource.RESSTATE_FAILED);
					if (_debug) dpXAExc(e1, action + "-EndSuccess Exc:" + xaerr(e1) + "(" + resa + ")");
					e = e1;
				}
				break;
			}
			// Already ended, failed, prepared or read-only branches need no end.
			case TransResource.RESSTATE_COMPLETED :
			case TransResource.RESSTATE_FAILED :
			case TransResource.RESSTATE_PREPARED :
			case TransResource.RESSTATE_PREPRDONLY :
				break;
			default : {
				if (_debug) dp(action + "-End IllegalStateException(" + resa.getState() + ")(" + resa + ")");
				// Returned, not thrown, so the caller can mark the commit as failed.
				e = new IllegalStateException();
				break;
			}
		}
		return e;
	}

	private boolean commit_2PH_prepareOne(CommitArg cArg, TransResource resa) {

		int r;

		try {
			if (_tm._failure != null)
				FAIL_COMMIT_2PH_PREPARE_BEFORE(resa.getXid(), resa.getXAResource());

			r = resa.XAprepare();
			if (_debug) dp("commit-Prepare :" + xaerrcode(r) + "(" + resa + ")");

			if (_tm._failure != null)
				FAIL_COMMIT_2PH_PREPARE_AFTER(resa.getXAResource(), r);

			switch (r) {
				case XAResource.XA_OK : {
					// Only prepared branches are committed in phase two; read-only ones are skipped.
					resa.setState(TransResource.RESSTATE_PREPARED);
					cArg._prepstat = XAResource.XA_OK;
					break;
				}
				case XAResource.XA_RDONLY : {
					// Read-only branch; it needs no commit.
					resa.setState(TransResource.RESSTATE_PREPRDONLY);
					break;
				}
				default : {
					break;
				}
			}
		} catch (XAException e1) {
			if (_debug) dpXAExc(e1, "commit-Prepare Exc:" + xaerr(e1) + "(" + resa + ")");
			resa.setState(TransResource.RESSTATE_FAILED);
			cArg._commit = false;
			cArg.setException(e1);

			// A CORBA Resource is left marked as prepared.
			if (resa.type() == TransResource.RESTYPE_Resource)
				resa.setState(TransResource.RESSTATE_PREPARED);
		}
		return cArg._commit;

	}

	protected boolean commit_2PH_logPrepare(CommitArg cArg) {

		// The transaction's xid is set before the prepare record is logged.

		LogRecord logRec = cArg._record;
		// Runs only if log create kept its record and no earlier step failed, since the record is
		// the commit decision. The xid is registered with the manager before insertion, and a
		// SystemException turns the commit into a rollback.
		if (cArg._commit && logRec != null) {

			try {
				if (_tm._failure != null)
					FAIL_COMMIT_2PH_LOG_PREPARED(_xid, null);
				_tm.setTransactionXid(this,_xid);
				_tm.logInsert(logRec, true);
			} catch (SystemException e) {
				cArg._commit = false;
				cArg.setException(e);
			}
		}
		return cArg._commit;
	}

	protected boolean commit_2PH_commitAll(CommitArg cArg) {

		// Do any onephase objects (if present).
		PairList resl;
		Exception e;

		boolean hasPreCommit = false;

		// The one-phase resource commits only after every XA branch has prepared and been logged.
		// If it fails, every XA branch is rolled back.
		if (_1PHresource != null) {
			if (cArg._commit) {
				e = commit_1PH();
				if (e == null) {
					hasPreCommit = true;
				} else {
					cArg._commit = false;
					cArg.setException(e);
				}
			} else {
				rollback_1PH();
			}
		}

		if (cArg._commit) {
			_status.setStatus(Status.STATUS_COMMITTING);
		} else {
			_status.setStatus(Status.STATUS_ROLLING_BACK);
		}
		for (resl = _resources.next(); resl != null; resl = resl.next()) {
			e = commit_2PH_commitOne((TransResource) resl.valueB(), cArg);
			if (cArg._commit) {
				if (e != null) {
					cArg._commit = false;
					if (hasPreCommit) {
						// HeuristicMixed if this one failed to commit but an
						// earlier one was committed.
						e = new HeuristicMixedException();
					}
					cArg.setException(e);
				}
			}
			// Set once a branch has committed. For resources A and B with no one-phase resource,
			// a commit of A followed by a failed commit of B gives HeuristicMixedException, while a
			// failure on A alone, or after A voted read-only, gives its XAException.
			if (cArg._commit && ((TransResource) resl.valueB()).getState() == TransResource.RESSTATE_PREPARED)
				hasPreCommit = true;
		}

		if (cArg._commit) {
			_status.setStatus(Status.STATUS_COMMITTED);

		} else {
			// Some commit error and all remaining resources were rolled back.
			_status.setStatus(Status.STATUS_ROLLEDBACK);

			// On success resources were deregistered one by one in commit_2PH_commitOne; on
			// failure all are deregistered here.
			deregisterResources();
		}
		return cArg._commit;

	}

	private Exception commit_2PH_commitOne(TransResource resa, CommitArg cArg) {

		try {

			// With commit still possible, only prepared branches are committed. Once it
			// fails, every remaining branch is rolled back whatever its state.
			if (cArg._commit && resa.getState() != TransResource.RESSTATE_PREPARED) { // Noop -- the branch is not prepared.
			} else if (cArg._commit) {

				if (_tm._failure != null)
					FAIL_COMMIT_2PH_COMMIT_BEFORE(resa.getXid(), resa.getXAResource());

				// If the branch was not read only, then commit it...
				if (resa.getState() != TransResource.RESSTATE_PREPRDONLY) {
					resa.XAcommit(false);
				}

				// The committed resource is no longer active in the TM.
				if (resa.type() != TransResource.RESTYPE_XAResource) {
					try {
						_tm.deregisterActiveResource(((ResourceXA) resa.getXAResource()).getResource());
					} catch (Throwable ignored) {
					}
				}

				if (_tm._failure != null)
					FAIL_COMMIT_2PH_COMMIT_AFTER(resa.getXid(), resa.getXAResource());

				if (_debug) dp("commit-Commit Ok(" + resa + ")");

			} else {

				if (_tm._failure != null)
					FAIL_COMMIT_2PH_ROLLBACK(resa.getXid(), resa.getXAResource());

				// Individual rollback errors are not reported.
				try {
					resa.XArollback();
					if (_debug) dp("commit-Rollback Ok(" + resa + ")");
				} catch (Throwable aith) {
					if (_debug) dp("commit-Rollback Exc: " + aith + " (" + resa + ")");
				}
			}
		} catch (COMM_FAILURE ce) {
			// Noted for the deferred log done.
			if (_debug) dp("commit-commit COMM-FAILURE(" + resa + ")");
			cArg._commfailure = true;
		} catch (XAException e1) {
			if (_debug) dpXAExc(e1, "commit-" + (cArg._commit ? "commit" : "rollback") + " Exc:" + xaerr(e1) + "(" + resa + ")");
			if (cArg._commit) {
				return e1;
			} else {
				// Rollback errors during the rollback pass are not reported.
				return null;
			}
		}
		return null;
	}

	protected boolean commit_2PH_logCommit(CommitArg cArg) {

		if (_tm._failure != null)
			FAIL_COMMIT_2PH_LOG_DONE(_xid, null);

		// The log done is deferred only for a committed transaction after a communication failure,
		// and only when the status accepts the xid. Otherwise the xid is cleared and logged done,
		// including after a rollback.
		if (cArg._commfailure && cArg._commit) {
			// After a communication failure the log done is deferred
			// if the xid can be kept in the status.
			if (_status.setXid(_xid)) {
				if (_debug) dp("commit logDone - defered");
				return true;
			}
		}

		if (_debug) dp("commit logDone");
		_tm.clearTransactionXid(_xid);
		return _tm.logXidDone(_xid);
	}

	/**
	 * Plain XAResources are skipped. Errors are ignored so one failure does not stop the rest.
	 */
	protected void deregisterResources() {
		PairList resl;
		TransResource resa;
		for (resl = _resources.next(); resl != null; resl = resl.next()) {
			resa = (TransResource) resl.valueB();

			if (resa.type() != TransResource.RESTYPE_XAResource) {
				try {
					_tm.deregisterActiveResource(((ResourceXA) resa.getXAResource()).getResource());
				} catch (Throwable ignored) {
				}
			}
		}
	}

	/**
	 * Shared state of one two-phase commit. _commit stays true until any step fails.
	 */
	protected static class CommitArg {

		int _prepstat = XAResource.XA_OK;
		boolean _commit = true;
		boolean _commfailure = false;
		Exception _ex = null;
		LogRecord _record = null;

		CommitArg() {
		}

		/**
		 * Keeps only the first exception; later ones are dropped.
		 */
		void setException(Exception e) {
			if (_ex == null) _ex = e;
		}
	}

	String get_dbgname() {
		return "NativeTran[" + _dbgIdentifier + "]";
	}

	String get_dpname() {
		return "NativeTran - [" + _dbgIdentifier + "] ";
	}
}
