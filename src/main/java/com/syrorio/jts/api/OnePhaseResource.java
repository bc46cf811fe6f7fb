package com.syrorio.jts.api;

import javax.transaction.xa.XAResource;

/**
 * OnePhaseResource is a marker extension of the XAResource interface for
 * resources that commit in one phase.
 */
public interface OnePhaseResource extends XAResource {

}
