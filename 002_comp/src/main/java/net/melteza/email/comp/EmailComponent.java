/*
 * Exposes email sending as an OSGi service that cannot start without configuration under the
 * net.melteza.email PID. activate copies the SMTP host and sender address from that configuration
 * into the mail properties. Every public send overload funnels into the one that takes a
 * MimeMessage: single addresses are wrapped in a list, and text or body parts become the content.
 * That overload sets the sender, recipients and subject, then sends through the private method.
 * Any MessagingException is logged and rethrown as EmailException.
 */
package net.melteza.email.comp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.melteza.comp.AbstractComponent;
import net.melteza.email.EmailException;
import net.melteza.email.EmailService;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;

@Component(service = { EmailService.class }, configurationPolicy = ConfigurationPolicy.REQUIRE, configurationPid = "net.melteza.email")
public class EmailComponent extends AbstractComponent implements EmailService {
  // These keys serve both as configuration keys and as JavaMail session property names, so values
  // pass through unchanged.
  private static final String PROP_MAIL_HOST = "mail.smtp.host";
  private static final String PROP_MAIL_FROM = "mail.from";

  // Null until activate runs, so no message can be created or sent before activation.
  private Properties mailProperties;

  @Activate
  public void activate(Map<String, Object> properties) {
    mailProperties = new Properties();
    // Properties rejects null values, so both keys must be present in the configuration or
    // activation fails here.
    mailProperties.put(PROP_MAIL_HOST, properties.get(PROP_MAIL_HOST));
    mailProperties.put(PROP_MAIL_FROM, properties.get(PROP_MAIL_FROM));
  }
  
  @Override
  public MimeMessage createMimeMessage() {
    // A session of its own, so a reconfigured mail.smtp.host is used from the next message on.
    return new MimeMessage(Session.getInstance(mailProperties));
  }

  @Override
  public void sendMessage(String to, String subject, Collection<MimeBodyPart> body) throws EmailException {
    // Sized for the single address, so the collection overload does all the work.
    List<String> address = new ArrayList<>(1);
    address.add(to);
    sendMessage(address, subject, body);
  }

  @Override
  public void sendMessage(Collection<String> to, String subject, Collection<MimeBodyPart> body) throws EmailException {
    try {
      MimeMessage message = createMimeMessage();
      MimeMultipart mmp = new MimeMultipart();
      // Parts keep the collection's iteration order, and an empty collection yields an empty
      // multipart.
      for (MimeBodyPart part : body)
        mmp.addBodyPart(part);
      message.setContent(mmp);
      sendMessage(to, subject, message);
    } catch (MessagingException e) {
      // log level 1: error
      log(1, "Failed to send email", e);
      throw new EmailException(e);
    }
  }

  @Override
  public void sendMessage(String to, String subject, String text) throws EmailException {
    List<String> address = new ArrayList<>(1);
    address.add(to);
    sendMessage(address, subject, text);
  }
  
  @Override
  public void sendMessage(Collection<String> to, String subject, String text) throws EmailException {
    try {
      MimeMessage message = createMimeMessage();
      message.setText(text);
      sendMessage(to, subject, message);
    } catch (MessagingException e) {
      log(1, "Failed to send email", e);
      throw new EmailException(e);
    }
  }

  @Override
  public void sendMessage(Collection<String> to, String subject, MimeMessage message) throws EmailException {
    try {
      // The sender always comes from configuration, replacing any From already set on a
      // caller-supplied message.
      message.setFrom(new InternetAddress(mailProperties.getProperty(PROP_MAIL_FROM)));
      for (String address : to)
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
      message.setSubject(subject);
      sendMessage(message);
    } catch (MessagingException e) {
      log(1, "Failed to send email", e);
      throw new EmailException(e);
    }
  }

  private void sendMessage(MimeMessage message) throws MessagingException {
    // Send with the transport's classloader as the context classloader, then restore the previous one.
    ClassLoader currentClassloader = Thread.currentThread().getContextClassLoader();

    try {
      Thread.currentThread().setContextClassLoader(Transport.class.getClassLoader());
      Transport.send(message);
    } finally {
      // Runs in finally, so the caller's classloader comes back even when sending throws.
      Thread.currentThread().setContextClassLoader(currentClassloader);
    }
  }
}
