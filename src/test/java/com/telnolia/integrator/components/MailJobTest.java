/*
 * Runs GreenMail with SMTP and POP3 on free loopback ports before each test, and stops it after
 * the integrator. One test sends a file through MAILSender and MAILNotifierSender and inspects
 * both mails. The others deliver mail straight into the mailbox and let a MAILReceiver built by
 * receiver() write it to folders. Failures are reported through an OnErrorReceiver named in
 * existOnError.
 */
package com.telnolia.integrator.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.smtp.commands.SmtpCommandRegistry;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.telnolia.integrator.TestIntegrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mail jobs against a GreenMail server on loopback: a file sent as an attachment (and a
 * notification about it), a POP3 mailbox read into files (also after a failed poll), and a wrong password.
 */
public class MailJobTest {

	private GreenMail mail;
	private GreenMailUser bob;
	private int smtp;
	private int pop3;

	/**
	 * Runs before every test, so each test gets a new server and an empty mailbox on new ports.
	 */
	@Before
	public void startMail() throws Exception {
		smtp = TestIntegrator.freePort();
		pop3 = TestIntegrator.freePort();
		mail = startMail(smtp, pop3, "pop3");
		// The returned user is kept to deliver mail straight into the mailbox and to look up its
		// inbox.
		bob = mail.setUser("bob@localhost", "bob", "secret");
	}

	/**
	 * GreenMail on loopback: SMTP, and the mailbox protocol (pop3 or imap) on these ports, with the
	 * mailbox of bob@localhost (user bob, password secret).
	 */
	public static GreenMail startMail(int smtp, int mailbox, String protocol) throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(smtp, "127.0.0.1", "smtp"),
				new ServerSetup(mailbox, "127.0.0.1", protocol) });
		mail.start();
		// GreenMail 1.3.1b fills its static SMTP command table (a HashMap) on each connection's thread,
		// so two senders connecting at once could find no EHLO: fill it before them
		new SmtpCommandRegistry().load();
		mail.setUser("bob@localhost", "bob", "secret");
		return mail;
	}

	@After
	public void stop() {
		TestIntegrator.stop();
		mail.stop();
	}

	@Test
	public void aMessageSentArrivesWithItsAttachment() throws Exception {
		File in = TestIntegrator.folder("mailin");
		FileUtils.writeStringToFile(new File(in, "a.xml"), "<a/>");
		String name = "mailsend" + System.currentTimeMillis();
		// Attributes shared by both senders: the same SMTP server and recipient, with
		// includeMessage set.
		String smtpAttrs = " hostname=\"127.0.0.1\" port=\"" + smtp + "\" to=\"bob@localhost\" includeMessage=\"true\"";

		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>"
				+ "<FileReceiver name=\"" + name + "\" directory=\"" + in + "\" interval=\"300\">"
				+ "<MAILSender name=\"" + name + "Mail\"" + smtpAttrs + " subject=\"file property(RECEIVED_FILENAME)\" attached=\"true\"/>"
				+ "<MAILNotifierSender name=\"" + name + "Note\"" + smtpAttrs + " toName=\"Bob\" subject=\"processed\"/>"
				+ "</FileReceiver></Integrator>");

		// Waits for both mails, which may arrive in either order.
		assertTrue(mail.waitForIncomingEmail(20000, 2));
		MimeMessage[] got = mail.getReceivedMessages();
		// The notification is recognised by its subject, and the sent file is the other message.
		MimeMessage sent = got[got[0].getSubject().equals("processed") ? 1 : 0];
		// Compares by identity, so note is whichever message is not sent.
		MimeMessage note = got[got[0] == sent ? 1 : 0];
		assertEquals("file a.xml", sent.getSubject());
		assertEquals("processed", note.getSubject());
		assertEquals("Bob <bob@localhost>", note.getHeader("To")[0]);
		// Both mails must carry the file as their second body part, named a.xml and holding its
		// content.
		for (MimeMessage m : got) {
			Part attachment = ((Multipart) m.getContent()).getBodyPart(1);
			assertEquals("a.xml", attachment.getFileName());
			assertEquals("<a/>", IOUtils.toString(attachment.getInputStream()));
		}
	}

	@Test
	public void twoMailsInAMailboxComeInWithTheirBodiesAndAttachment() throws Exception {
		// A plain text mail and a multipart mail with a zip attachment should yield three files:
		// two body files and b.xml unpacked from the zip.
		MimeMessage plain = new MimeMessage(Session.getInstance(new Properties()));
		plain.setText("hello");
		bob.deliver(plain);
		bob.deliver(mail("see b", "b.zip", zip("b.xml", "<b/>")));
		final File out = TestIntegrator.folder("mailout");

		// Uses the right password; output file names come from RECEIVED_FILENAME.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>" + receiver("secret", "<FileSender name=\"mailout" + System.currentTimeMillis() + "\" directoryDef=\"" + out
				+ "\" fileName=\"property(RECEIVED_FILENAME)\"/>") + "</Integrator>");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return out.list().length == 3;
			}
		}));
		assertEquals("<b/>", FileUtils.readFileToString(new File(out, "b.xml")));
		Set<String> bodies = new HashSet<String>();
		for (File body : out.listFiles()) {
			// Body files start with BodyContent_; the remaining file is the unpacked b.xml.
			if (body.getName().startsWith("BodyContent_")) {
				bodies.add(FileUtils.readFileToString(body).trim());
			}
		}
		assertEquals(new HashSet<String>(Arrays.asList("hello", "see b")), bodies);
		// The inbox must end up empty, so both mails were removed from the server after reading.
		assertTrue(TestIntegrator.waitFor(10000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return mail.getManagers().getImapHostManager().getInbox(bob).getMessageCount() == 0;
			}
		}));
	}

	/**
	 * Adds the text part only when given, then the attachment; saveChanges sets the MIME headers
	 * before the message is delivered.
	 */
	public static MimeMessage mail(String text, String fileName, byte[] content) throws Exception {
		MimeMultipart parts = new MimeMultipart();
		if (text != null) {
			MimeBodyPart part = new MimeBodyPart();
			part.setText(text);
			parts.addBodyPart(part);
		}
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(content, "application/octet-stream")));
		part.setFileName(fileName);
		parts.addBodyPart(part);
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setContent(parts);
		message.saveChanges();
		return message;
	}

	/**
	 * Closing the stream finishes the entry and the archive before the bytes are taken.
	 */
	private static byte[] zip(String entry, String text) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(zip);
		zos.putNextEntry(new ZipEntry(entry));
		zos.write(text.getBytes());
		zos.close();
		return zip.toByteArray();
	}

	@Test
	public void aMailIsReadAfterAFailedPoll() throws Exception {
		// without trustExts, an attachment fails the poll
		bob.deliver(mail(null, "c.xml", "<c/>".getBytes()));
		final File out = TestIntegrator.folder("mailout");
		final File errors = TestIntegrator.folder("mailerr");
		String err = "mailerr" + System.currentTimeMillis();
		// The password argument closes its own attribute and opens existOnError, routing failures
		// to the OnErrorReceiver named err; removing trustExts makes the .xml attachment fail the
		// poll.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>" + receiver("secret\" existOnError=\"" + err,
				"<FileSender name=\"" + err + "Got\" directoryDef=\"" + out + "\"/>").replace(" trustExts=\"*.xml\"", "")
				+ "<OnErrorReceiver name=\"" + err + "\" sendType=\"1\"><FileSender name=\"" + err + "Out\" directoryDef=\""
				+ errors + "\"/></OnErrorReceiver></Integrator>");
		// At least one error report means a poll has failed.
		assertTrue(TestIntegrator.waitFor(20000, () -> errors.list().length > 0));
		// Clearing the inbox removes the mail that fails, so the next poll sees only the plain
		// one.
		mail.getManagers().getImapHostManager().getInbox(bob).deleteAllMessages();
		MimeMessage plain = new MimeMessage(Session.getInstance(new Properties()));
		plain.setText("hello");
		bob.deliver(plain);

		// Exactly one file is expected: the plain mail's body, read on a later poll than the
		// failed one.
		assertTrue(TestIntegrator.waitFor(20000, () -> out.list().length == 1));
		assertEquals("hello", FileUtils.readFileToString(out.listFiles()[0]).trim());
		// no poll failed on the folder that the failed one closed
		for (File report : errors.listFiles()) {
			assertTrue(report.getName(), !FileUtils.readFileToString(report).contains("Socket.close"));
		}
	}

	@Test
	public void aWrongPasswordIsReportedToOnError() throws Exception {
		// A raw message made of an empty line and then hello: no headers, just a body.
		bob.deliver(new MimeMessage(Session.getInstance(new Properties()), IOUtils.toInputStream("\r\nhello")));
		final File errors = TestIntegrator.folder("mailerr");
		String err = "mailerr" + System.currentTimeMillis();

		// The wrong password makes opening the store fail; no senders are nested, because nothing
		// should be read.
		TestIntegrator.start("<Integrator version=\"2.0\"><InternalConfig/>" + receiver("wrong\" existOnError=\"" + err, "")
				+ "<OnErrorReceiver name=\"" + err + "\" sendType=\"1\"><FileSender name=\"" + err + "Out\" directoryDef=\""
				+ errors + "\" fileName=\"error.xml\"/></OnErrorReceiver></Integrator>");

		assertTrue(TestIntegrator.waitFor(20000, new Callable<Boolean>() {
			public Boolean call() {
				return new File(errors, "error.xml").exists();
			}
		}));
		String text = FileUtils.readFileToString(new File(errors, "error.xml"));
		assertTrue(text, text.contains("Failed to open pop3 mail store at 127.0.0.1"));
		// The mail is still in the mailbox, since the failed poll removed nothing.
		assertEquals(1, mail.getManagers().getImapHostManager().getInbox(bob).getMessageCount());
	}

	/**
	 * Builds the receiver for the POP3 server: bodies kept, .zip attachments unpacked, .xml
	 * attachments accepted. The password is inserted unescaped, so callers can append more
	 * attributes through it.
	 */
	private String receiver(String password, String senders) {
		return "<MAILReceiver name=\"mailrcv" + System.currentTimeMillis() + "\" protocol=\"pop3\" hostName=\"127.0.0.1\" port=\""
				+ pop3 + "\" userName=\"bob\" password=\"" + password + "\" retrieveBody=\"true\" zipExts=\"*.zip\""
				+ " trustExts=\"*.xml\" interval=\"300\">" + senders + "</MAILReceiver>";
	}
}
