package com.syrorio.jts.api;

import javax.transaction.xa.XAResource;

/**
 * Map XAResource's to an id string.  Used for JTS recovery of resources.
 */
public interface XAResourceHandleMapper {

	/**
	 * Framework will invoke this method when it needs a id to identify this 
	 * XAResource.  The id should uniquly define this XAResource.
	 *
	 *
	 * @param xaResource XAResource to get id for.
	 *
	 * @return id for this XAResource
	 */
	byte[] toHandle(XAResource xaResource);

	/**
	 * Framework will invoke this method when it needs the XAResource identified 
	 * by this handle.
	 *
	 * @param handle Handle for this XAResource.
	 *
	 * @return XAResource identified by this handle.
	 */
	XAResource toXAResource(byte[] handle);

	/**
	 * Signals the map that this XAResource is no longer needed.
	 *
	 * @param xaResource resource to release.
	 */
	void release(XAResource xaResource);
}
