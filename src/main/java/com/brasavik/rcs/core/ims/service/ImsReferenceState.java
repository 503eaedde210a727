/*
 * The three states a REFER passes through: pending, active and terminated.
 */
package com.brasavik.rcs.core.ims.service;

/**
 * Where a REFER is in its life.
 */
public enum ImsReferenceState {
	PENDING, ACTIVE, TERMINATED
}
