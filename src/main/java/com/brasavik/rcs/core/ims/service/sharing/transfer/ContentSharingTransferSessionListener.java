/*
 * Receives the steps of a content transfer as FileTransferSession reports them: a() at set-up, b()
 * then j() when the session completes, a(long) as bytes move, k() or l() once the content is
 * whole, m() or n() as a cancel begins, c() or d() for the side that cancelled, and e() last when
 * the session ends. Failures arrive as a(int, String), a(ImsServiceSessionException) or
 * b(ImsServiceSessionException).
 */
package com.brasavik.rcs.core.ims.service.sharing.transfer;

import com.brasavik.rcs.core.ims.service.ImsServiceSessionException;
import com.brasavik.rcs.core.ims.service.sharing.ContentSharingError;

/**
 * Told how a content transfer session goes.
 */
public interface ContentSharingTransferSessionListener {

	/**
	 * The session was set up (the invitation was sent or taken)
	 */
	void a();

	/**
	 * The transfer started: the content flows
	 */
	void b();

	/**
	 * This side cancelled or declined the transfer
	 */
	void c();

	/**
	 * The other side cancelled the transfer
	 */
	void d();

	/**
	 * The session ended
	 */
	void e();

	/**
	 * The session ended on an error
	 */
	void f();

	void g();

	void h();

	void i();

	/**
	 * The transfer began (not reported again when it resumes)
	 */
	void j();

	/**
	 * The content was received whole
	 */
	void k();

	/**
	 * The content was delivered whole
	 */
	void l();

	/**
	 * The transfer is being cancelled by this side
	 */
	void m();

	/**
	 * The transfer is being cancelled by the other side
	 */
	void n();

	/**
	 * The other side refused the session with that status
	 */
	void a(int status, String reason);

	/**
	 * A warning of the other side
	 */
	void b(int status, String reason);

	/**
	 * The session failed
	 */
	void a(ImsServiceSessionException error);

	/**
	 * The session failed after the transfer started
	 */
	void b(ImsServiceSessionException error);

	/**
	 * The content could not be shared
	 */
	void a(ContentSharingError error);

	/**
	 * Bytes of the content transferred so far in this session
	 */
	void a(long transferred);
}
