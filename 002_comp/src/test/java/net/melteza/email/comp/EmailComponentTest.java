/*
 * Exercises EmailComponent through the EmailService interface against an in-process GreenMail SMTP
 * server, then reads back what the server received. One server and one activated component are
 * shared by all tests and set up once before the class. Each test sends to its own recipient
 * domain, so the per-domain message counts stay independent of test order.
 */
package net.melteza.email.comp;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.melteza.email.EmailException;
import net.melteza.email.EmailService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * EmailComponent activated as SCR does, sending to GreenMail on port 25, where its session sends.
 */
public class EmailComponentTest {
  private static final String FROM = "backend@example.com";

  private static GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
  private static EmailService email;

  @BeforeClass
  public static void start() {
    smtp.start();
    email = activate("127.0.0.1");
  }

  /**
   * Builds the property map SCR would pass: mail.smtp.host picks the server, and mail.from gives
   * the sender the tests expect on received messages.
   */
  private static EmailComponent activate(String host) {
    Map<String, Object> config = new HashMap<>();
    config.put("mail.smtp.host", host);
    config.put("mail.from", FROM);
    EmailComponent component = new EmailComponent();
    component.activate(config);
    return component;
  }

  @AfterClass
  public static void stop() {
    smtp.stop();
  }

  // GreenMail stores a copy for each recipient, and each copy names all of them.
  private static MimeMessage received(String to, int copies) {
    MimeMessage[] messages = smtp.getReceivedMessagesForDomain(to);
    assertEquals(copies, messages.length);
    return messages[0];
  }

  @Test(expected = NullPointerException.class)
  public void activationNeedsMailFrom() {
    // Only the host is given, so the test expects activation to throw NullPointerException when
    // mail.from is missing.
    new EmailComponent().activate(Collections.singletonMap("mail.smtp.host", "127.0.0.1"));
  }

  @Test
  public void sendsText() throws Exception {
    email.sendMessage("alice@text.com", "One", "Hi Alice");
    // One message goes to two recipients, so looking up carol later finds two copies, one
    // delivered to bob and one to carol, and both name carol.
    email.sendMessage(Arrays.asList("bob@text.com", "carol@text.com"), "Two", "Hi both");
    MimeMessage alice = received("alice@text.com", 1);
    assertEquals(FROM, alice.getFrom()[0].toString());
    assertEquals("One", alice.getSubject());
    assertEquals("Hi Alice", alice.getContent());
    assertEquals("Two", received("carol@text.com", 2).getSubject());
  }

  @Test
  public void sendsBodyParts() throws Exception {
    MimeBodyPart part = new MimeBodyPart();
    part.setText("Part one");
    // A one-part list still arrives as a multipart, whose first body part carries the text.
    email.sendMessage("alice@parts.com", "Parts", Collections.singletonList(part));
    email.sendMessage(Arrays.asList("bob@parts.com", "carol@parts.com"), "Parts", Collections.singletonList(part));
    MimeMultipart content = (MimeMultipart) received("alice@parts.com", 1).getContent();
    assertEquals("Part one", content.getBodyPart(0).getContent());
    received("carol@parts.com", 2);
  }

  @Test
  public void preparedMessageKeepsToAndGetsFrom() throws Exception {
    // The message already addresses alice and the list adds bob, so two copies arrive. The From
    // set here is expected to be replaced by the configured sender.
    MimeMessage message = email.createMimeMessage();
    message.setFrom(new InternetAddress("someone@else.com"));
    message.addRecipient(Message.RecipientType.TO, new InternetAddress("alice@prepared.com"));
    message.setText("Prepared");
    email.sendMessage(Collections.singletonList("bob@prepared.com"), "Prepared", message);
    assertEquals(FROM, received("alice@prepared.com", 2).getFrom()[0].toString());
  }

  @Test
  public void failedSendIsLoggedAndThrown() throws Exception {
    List<Level> levels = new ArrayList<>();
    // The filter records each level and returns true, so records are still published. The test
    // expects exactly one SEVERE record for the failed send.
    Logger.getLogger(EmailComponent.class.getName()).setFilter(record -> {
      levels.add(record.getLevel());
      return true;
    });
    try {
      // An unparseable address is expected to surface as an EmailException wrapping the
      // AddressException.
      email.sendMessage("not an address", "Bad", "Never sent");
      fail();
    } catch (EmailException e) {
      assertTrue(e.getCause() instanceof AddressException);
    }
    assertEquals(Arrays.asList(Level.SEVERE), levels);
  }

  // Nothing listens on 127.0.0.2, so the send fails unless it still goes to the first host.
  @Test(expected = EmailException.class)
  public void reactivationSendsToTheNewHost() throws Exception {
    // The freshly activated component is used, while the shared one keeps sending to 127.0.0.1.
    activate("127.0.0.2").sendMessage("alice@moved.com", "Moved", "Never sent");
  }
}
