package com.syrorio.jts.core;

import com.syrorio.jts.api.OnePhaseResource;

import org.omg.CosTransactions.Resource;

/**
 * Resource1PH is a resource wrapper that is marked as a
 * OnePhaseResource. It implements the XAResource's API.
 */
class Resource1PH extends ResourceXA implements OnePhaseResource
{
	/**
	 * Only the OnePhaseResource marker is added; all behaviour comes from ResourceXA.
	 */
	Resource1PH(Resource res)
	{
		super(res);
	}
}
