package com.syrorio.jts.core;

/**
 * Worker of the recovery manager, used to concurrently finish
 * transactions left over from crashes. Each worker takes transactions
 * from the recovery manager until none are left, queues those that
 * need a retry, and reports back through workerDone().
 */
class RecoveryWorker implements Runnable 
{
	private static final boolean _debug = JtsDebug.haveDebug('R');
	RecoveryManager _rm;		// this guy started us

	RecoveryWorker(RecoveryManager rm) 
	{
		_rm = rm;
	}
          
	public void run()
	{
		if (_debug)
			RecoveryManager.dp("worker " + this + " started");
		try 
		{
			RecoveringTransaction rt;
			// The loop ends at the first null, either when no work is left or after an interrupted
			// retry sleep.
			while ((rt = _rm.getRecoveringTransaction()) != null)
				if (!rt.recover())					// do recovery on target
					if (rt.retry())					// error is temporal
						_rm.addRetry(rt);
		} 
		catch (Throwable t)
		{ 
			System.err.println("\n>>>>> WARNING: JTS encontered unexpected error");
			t.printStackTrace();
			System.err.println("");
		}
		finally
		{
			if (_debug)
				RecoveryManager.dp("worker " + this + " done");
			// This runs in finally so the manager's worker count reaches zero even after an error.
			_rm.workerDone();
		}
	}

}
