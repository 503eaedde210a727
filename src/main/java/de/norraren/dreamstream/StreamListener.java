/*
 * Declares a package-private interface with no methods, which DefaultStreamListener implements.
 */
package de.norraren.dreamstream;

interface StreamListener {
	
}
