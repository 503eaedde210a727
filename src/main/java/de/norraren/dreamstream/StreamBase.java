/*
 * Declares the package-private abstract base of DreamVideo, which has no members.
 */
package de.norraren.dreamstream;

abstract class StreamBase {
	
}
