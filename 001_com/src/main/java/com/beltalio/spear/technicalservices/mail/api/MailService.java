package com.beltalio.spear.technicalservices.mail.api;

/**
 * Each method returns null on success, otherwise a human-readable error text.
 */
public interface MailService
{
    public String checkSMTPConnection( String smtpAddress, Integer smtpPort, String smtpUsername, String smtpPassword );
    
    public String sendTestMail( String destinationAddress );
    
    public String sendMail( String recipient, String subject, String content );
}
