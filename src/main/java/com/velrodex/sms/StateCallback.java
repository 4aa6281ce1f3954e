/*
 * Interface reporting readiness and whether dismissal is allowed, and resetting state.
 */
package com.velrodex.sms;

public interface StateCallback {

	public boolean isReady();
	
	public boolean canDismiss();
	
	public void resetState();
}
