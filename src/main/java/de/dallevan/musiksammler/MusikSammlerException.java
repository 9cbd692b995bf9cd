/*
 * Checked exception for the app's own failures, with constructors taking a message, a cause, or
 * both, passed straight to Exception.
 */
package de.dallevan.musiksammler;

public class MusikSammlerException extends Exception {

	public MusikSammlerException(final String detailMessage) {
		super(detailMessage);
	}

	public MusikSammlerException(final Throwable throwable) {
		super(throwable);
	}

	public MusikSammlerException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}
	
}
