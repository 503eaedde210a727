/*
 * Provides a final StreamListener implementation that declares no members of its own.
 */
package de.norraren.dreamstream;

public final class DefaultStreamListener implements StreamListener {
	
}
