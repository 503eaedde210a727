/*
 * Stand-in for the RTP stacks that the media engine's loader loads before the engine itself:
 * liveRTP, srtp and ortp (libliveRTP.so, libsrtp.so, libortp.so). The Java side calls nothing
 * in them directly; the engine libraries did. This one empty library is built under each of the
 * three names so that the loader finds them.
 */
