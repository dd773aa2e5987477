package com.beltalio.spear.app.api;

public interface MailService
{
    public String checkSMTPConnection( String smtpAddress, Integer smtpPort, String smtpUsername, String smtpPassword );
    
    public String sendTestMail( String destinationAddress );
    
    public String sendMail( String recipient, String subject, String content );
}
