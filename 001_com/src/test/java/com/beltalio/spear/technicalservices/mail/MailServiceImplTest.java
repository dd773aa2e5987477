package com.beltalio.spear.technicalservices.mail;

import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.technicalservices.mail.api.MailService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import javax.mail.internet.MimeMessage;
import org.junit.*;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.Assert.*;

/** MailService as MailServiceConfiguration registers it, against GreenMail SMTP on loopback. */
public class MailServiceImplTest {

    private final Settings settings = new Settings();
    private GreenMail greenMail;
    private AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private MailService mailService;

    @Before
    public void setUp() {
        greenMail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.start(); greenMail.setUser("spear@example.com", "spear", "secret");
        settings.setSmtpServerName("127.0.0.1"); settings.setSmtpServerPort(greenMail.getSmtp().getPort());
        settings.setSmtpUserName("spear"); settings.setSmtpPassword("secret");
        settings.setEmailAddress("spear@example.com");
        // SettingsService answers the stored settings (Object methods go to the Settings object).
        context.getBeanFactory().registerSingleton("settingsService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SettingsService.class}, (p, m, a) -> m.getDeclaringClass() == Object.class ? m.invoke(settings, a) : settings));
        context.register(MailServiceConfiguration.class); context.refresh();
        mailService = context.getBean(MailService.class);
    }

    @After
    public void tearDown() {
        context.close(); greenMail.stop();
    }

    @Test
    public void mailReachesTheStoredSmtpServer() throws Exception {
        assertNull(mailService.sendMail("admin@example.com", "Port down", "Port 3 of switch s1 is down"));
        assertNull(mailService.sendTestMail("someone@example.org"));

        assertTrue(greenMail.waitForIncomingEmail(5000, 2));
        MimeMessage message = greenMail.getReceivedMessagesForDomain("example.com")[0];
        assertEquals("Port down", message.getSubject());
        assertEquals("spear@example.com", message.getFrom()[0].toString());
        assertEquals("admin@example.com", message.getAllRecipients()[0].toString());
        assertEquals("Port 3 of switch s1 is down", GreenMailUtil.getBody(message).trim());
        assertEquals(1, greenMail.getReceivedMessagesForDomain("example.org").length);
        assertNull(mailService.checkSMTPConnection("127.0.0.1", greenMail.getSmtp().getPort(), "spear", "secret"));
    }

    @Test
    public void unreachableServerGivesItsErrorText() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String error = mailService.checkSMTPConnection("127.0.0.1", closedPort, "spear", "secret");
        assertTrue(error, error.contains("Couldn't connect to host") && error.contains("Connection refused"));

        settings.setSmtpServerPort(closedPort);
        String sendError = mailService.sendMail("admin@example.com", "s", "c");
        assertTrue(sendError, sendError.contains("Couldn't connect to host") && sendError.contains(String.valueOf(closedPort)));
    }
}
