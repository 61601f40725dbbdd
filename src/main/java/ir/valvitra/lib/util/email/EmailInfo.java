/*
 * Holds the user's address and text that EmailHelper writes into the mail body.
 */
package ir.valvitra.lib.util.email;

public class EmailInfo {
    final String userEmail;
    final String sendingText;

    public EmailInfo(String userEmail, String sendingText) {
        this.userEmail = userEmail;
        this.sendingText = sendingText;
    }
}
