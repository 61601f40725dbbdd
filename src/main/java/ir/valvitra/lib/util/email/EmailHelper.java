/*
 * Sends one feedback message over authenticated SMTP on a background thread and reports the
 * outcome through a callback. A caller passes an EmailInfo and a SendEmailCallback to the
 * constructor, then calls sendEmail. The worker thread builds the session, fills the body from
 * EmailInfo and sends the message. Success or failure is reported by posting a Runnable to
 * G.handler rather than by calling the callback on the worker thread.
 */
package ir.valvitra.lib.util.email;

import ir.valvitra.lib.application.G;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailHelper {

    private EmailInfo emailInfo;
    private SendEmailCallback callback;

    public EmailHelper(EmailInfo emailInfo, SendEmailCallback callback) {
        this.emailInfo = emailInfo;
        this.callback = callback;
    }

    /**
     * Returns at once. Each call starts a new thread and sends a separate message, so calling it
     * twice sends twice.
     */
    public void sendEmail() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Properties props = new Properties();
                // Authentication and STARTTLS are both enabled on port 587, so the plain
                // connection is upgraded before the Authenticator's credentials are used.
                props.put("mail.smtp.auth", "true");
                props.put("mail.smtp.starttls.enable", "true");
                props.put("mail.smtp.host", "smtp.mail.yahoo.com");
                props.put("mail.smtp.port", "587");

                Session session = Session.getInstance(props,
                        new Authenticator() {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication("feedback@mail.example", "YOUR_EMAIL_PASSWORD");
                            }
                        });

                try {

                    Message message = new MimeMessage(session);
                    message.setFrom(new InternetAddress("feedback@mail.example"));
                    message.setRecipients(Message.RecipientType.TO,
                            InternetAddress.parse("feedback@mail.example"));
                    message.setSubject("Eshia Lib feedback");
                    // The sender, recipient and subject are fixed. Only the body varies: the
                    // user's address on the first line and their text after it.
                    message.setText(emailInfo.userEmail + "\n" +
                            emailInfo.sendingText);

                    // Blocks the worker thread until the server accepts or rejects the message.
                    // Any exception skips the success post below.
                    Transport.send(message);
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });

                } catch (MessagingException e) {
                    e.printStackTrace();
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // getMessage can return null, so onFailure may receive null.
                            callback.onFailure(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    public interface SendEmailCallback {
        void onSuccess();

        void onFailure(String message);
    }
}
