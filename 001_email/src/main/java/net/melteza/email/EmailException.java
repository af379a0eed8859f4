package net.melteza.email;

/**
 * A failed send, carrying the JavaMail exception that caused it.
 */
public class EmailException extends Exception {
	private static final long serialVersionUID = 1L;

	public EmailException(Throwable cause) {
		super(cause);
	}
}
