/*
 * Sends mail through the Gmail API on behalf of a user. serviceGmailBuilder derives a client
 * delegated to that user from Constants.credential. createEmail builds a plain-text MIME message
 * with one sender and any number of To recipients. sendMessage serializes that message, encodes it
 * as URL-safe base64 into the raw field, and posts it through users.messages.send.
 */
package com.miraria;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Gmail {

    // a Gmail client acting for user through the service account
    public static com.google.api.services.gmail.Gmail serviceGmailBuilder(String user) {
        // createDelegated yields a credential acting as user, which requires Constants.credential
        // to be set first.
        return new com.google.api.services.gmail.Gmail.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), Constants.credential.createDelegated(user))
                .setApplicationName("miraria").build();
    }

    public static MimeMessage createEmail(ArrayList<String> recipients, String from, String subject, String bodyText) throws MessagingException {
        // getDefaultInstance returns the JVM-wide default session, so these empty properties only
        // matter on its first creation.
        MimeMessage email = new MimeMessage(Session.getDefaultInstance(new Properties(), null));
        email.setFrom(new InternetAddress(from));
        for (String recipient : recipients) {
            // Every recipient goes to To, and a malformed address throws AddressException, a
            // MessagingException.
            email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(recipient));
        }
        email.setSubject(subject);
        // setText sets a plain text body.
        email.setText(bodyText);
        return email;
    }

    public static Message sendMessage(com.google.api.services.gmail.Gmail service, String userId, MimeMessage email) throws MessagingException, IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Writes the full message, headers included, so the raw field carries everything Gmail
        // needs to send it.
        email.writeTo(buffer);
        // URL-safe base64 uses '-' and '_' instead of '+' and '/', the form the raw field takes.
        Message message = new Message().setRaw(Base64.getUrlEncoder().encodeToString(buffer.toByteArray()));
        return service.users().messages().send(userId, message).execute();
    }
}
