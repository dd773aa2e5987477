package com.beltalio.spear.technicalservices.mail.impl;

import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.technicalservices.mail.api.MailService;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Sends mail over SMTP with the server and credentials stored in Settings. The stored email
 * address is the sender of every mail.
 */
@Service
public class MailServiceImpl implements MailService {

    private static final String TIMEOUT_MILLIS = "10000";

    private final SettingsService settingsService;

    @Autowired
    public MailServiceImpl(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @Override
    public String checkSMTPConnection(String smtpAddress, Integer smtpPort, String smtpUsername, String smtpPassword) {
        try {
            Session session = createSession(smtpUsername, null);
            Transport transport = session.getTransport("smtp");
            transport.connect(smtpAddress, smtpPort == null ? -1 : smtpPort, smtpUsername, smtpPassword);
            transport.close();
            return null;
        } catch (Exception e) {
            return errorText(e);
        }
    }

    @Override
    public String sendTestMail(String destinationAddress) {
        return sendMail(destinationAddress, "Test mail", "This is a test mail. The SMTP settings work.");
    }

    @Override
    public String sendMail(String recipient, String subject, String content) {
        Settings settings = settingsService.getSpearSettings();
        if (settings.getSmtpServerName() == null || settings.getSmtpServerName().isEmpty()) {
            return "SMTP server is not configured";
        }
        try {
            Session session = createSession(settings.getSmtpUserName(), settings.getEmailAddress());
            MimeMessage message = new MimeMessage(session);
            message.setFrom();
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
            message.setSubject(subject, "UTF-8");
            message.setText(content, "UTF-8");
            message.setSentDate(new Date());

            Transport transport = session.getTransport("smtp");
            transport.connect(settings.getSmtpServerName(),
                    settings.getSmtpServerPort() == null ? -1 : settings.getSmtpServerPort(),
                    settings.getSmtpUserName(), settings.getSmtpPassword());
            try {
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
            return null;
        } catch (Exception e) {
            return errorText(e);
        }
    }

    /**
     * Port -1 in connect means the SMTP default. STARTTLS is used when the server offers it.
     */
    private Session createSession(String username, String from) {
        Properties props = new Properties();
        props.put("mail.smtp.auth", String.valueOf(username != null && !username.isEmpty()));
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
        props.put("mail.smtp.timeout", TIMEOUT_MILLIS);
        if (from != null) {
            props.put("mail.from", from);
        }
        return Session.getInstance(props);
    }

    /**
     * The message plus that of its cause, e.g. "Couldn't connect to host, port: mail, 25; timeout
     * 10000: Connection refused".
     */
    private String errorText(Exception e) {
        String text = e.getMessage() != null ? e.getMessage() : e.toString();
        Throwable cause = e.getCause();
        return cause != null && cause.getMessage() != null ? text + ": " + cause.getMessage() : text;
    }
}
