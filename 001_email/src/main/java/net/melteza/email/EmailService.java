/*
 * Declares how to send mail with a subject to one or many addresses, as text, MIME body parts or a
 * prepared MIME message; failures surface as EmailException.
 */
package net.melteza.email;

import java.util.Collection;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public interface EmailService {
	public void sendMessage(String to, String subject, String message) throws EmailException;
	public void sendMessage(Collection<String> to, String subject, String message) throws EmailException;

	public void sendMessage(Collection<String> to, String subject, Collection<MimeBodyPart> bodyParts) throws EmailException;
	public void sendMessage(String to, String subject, Collection<MimeBodyPart> bodyParts) throws EmailException;

	/**
	 * Gives a message to fill before passing it to the MimeMessage overload below.
	 */
	public MimeMessage createMimeMessage();
	public void sendMessage(Collection<String> to, String subject, MimeMessage message) throws EmailException;
}
