/*
 * Four states in declaration order, from IDLE to TERMINATED; this enum enforces no transitions
 * between them.
 */
package com.brasavik.rcs.core.ims.service;

/**
 * Where a session is in its life: set up, running, ended.
 */
public enum SessionState {
	IDLE, STARTING, RUNNING, TERMINATED
}
