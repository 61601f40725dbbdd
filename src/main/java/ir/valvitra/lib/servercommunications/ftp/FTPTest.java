/*
 * Checks FTPS access by connecting with the given FTPInfo, logging in and creating the directory
 * /rv at the server root. Nothing is reported to a caller: a rejected greeting or login simply
 * ends run silently, and exceptions are only printed.
 */
package ir.valvitra.lib.servercommunications.ftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

import javax.net.ssl.HttpsURLConnection;

public class FTPTest implements Runnable {

    /**
     * These values are copied from FTPInfo in the constructor, so reassigning that object's fields
     * afterwards does not affect a run.
     */
    private String host, username, password;
    private  int port;

    public FTPTest(FTPInfo ftpInfo) {
        this.host = ftpInfo.host;
        this.port = ftpInfo.port;
        this.username = ftpInfo.username;
        this.password = ftpInfo.password;
    }

    @Override
    public void run() {
        FTPSClient mFTPClient;
        try {
            mFTPClient = new FTPSClient();
            // The platform's trust store checks the certificate chain, its verifier the host name.
            mFTPClient.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
            mFTPClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            mFTPClient.connect(host,port);

            int reply = mFTPClient.getReplyCode();
            if (FTPReply.isPositiveCompletion(reply)) {
                if (mFTPClient.login(username, password)) {

                    mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                    mFTPClient.enterLocalPassiveMode();
                    mFTPClient.changeToParentDirectory();

                    // Create a folder on the server
                    String newDirectory = "/rv" ;
                    // mkd's reply code is not checked, so failing to create the directory looks
                    // the same as success.
                    mFTPClient.mkd(newDirectory);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
