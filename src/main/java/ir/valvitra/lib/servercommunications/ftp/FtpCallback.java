/*
 * Receives the outcome of an FTP backup: success, or failure with a message.
 */
package ir.valvitra.lib.servercommunications.ftp;

public interface FtpCallback {
    void onSuccess();
    void onFailure(String message);
}
