/*
 * Uploads each file with an xml extension in the app's export folder to an FTPS server on a
 * background thread, and reports the outcome through FtpCallback posted to G.handler.
 * backupOnFtpServer connects, checks the greeting, logs in, protects the data channel, moves into
 * backup_user and calls uploadFileFtpServer once per matching file. Each upload appends its result
 * to uploadsSucceeded, and isAllUploaded then reads that list to choose between success and
 * failure. Every path that reaches a decision posts exactly one callback, and the finally block
 * disconnects the client in all cases.
 */
package ir.valvitra.lib.servercommunications.ftp;

import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.xml.FolderPath;
import ir.valvitra.lib.util.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FTPBackupXMLsOnServer {


    private final FtpCallback callback;
    private  final FTPInfo ftpInfo;

    /**
     * Holds one entry per attempted upload, true when storeFile succeeded. It is created only in
     * the constructor, so results from earlier runs on the same instance stay in it and count
     * toward later isAllUploaded checks.
     */
    private ArrayList<Boolean> uploadsSucceeded;


    public FTPBackupXMLsOnServer(FTPInfo ftpInfo, FtpCallback callback) {
        this.callback = callback;
        this.ftpInfo = ftpInfo;

        uploadsSucceeded = new ArrayList<>();
    }

    public void backupOnFtpServer(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                FTPSClient mFTPSClient = new FTPSClient();

                mFTPSClient.setControlEncoding("UTF-8");
                try {
                    File folder = new File(FolderPath.APP_EXPORT_DIR);
                    // listFiles returns null when the export folder is missing or is not a
                    // directory; that case is reported below as "Change Directory Failed".
                    File[] listOfFiles = folder.listFiles();

                    // The platform's trust store checks the certificate chain, its verifier the host name.
                    mFTPSClient.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
                    mFTPSClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                    mFTPSClient.connect(ftpInfo.host, ftpInfo.port);
                    mFTPSClient.setControlEncoding("UTF-8");
                    int reply = mFTPSClient.getReplyCode();
                    // Only a 2xx greeting passes; any other reply, such as 421, ends the run with
                    // "Connection Failed!" and no login attempt.
                    if (FTPReply.isPositiveCompletion(reply)) {
                        if (mFTPSClient.login(ftpInfo.username, ftpInfo.password)) {
                            // PBSZ 0 must come before PROT P; together they make file transfers
                            // run over TLS as well, not only the control connection.
                            mFTPSClient.execPBSZ(0);
                            mFTPSClient.execPROT("P");
                            mFTPSClient.enterLocalPassiveMode();
                            mFTPSClient.setFileType(mFTPSClient.BINARY_FILE_TYPE);
                            mFTPSClient.changeToParentDirectory();

                            int status = mFTPSClient.cwd("backup_user");
                            // FILE_ACTION_OK is reply 250. A missing remote folder or an
                            // unlistable export folder both end here, and the finally block still
                            // disconnects after the return.
                            if (listOfFiles == null || status != FTPReply.FILE_ACTION_OK) {
                                G.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure("Change Directory Failed");
                                    }
                                });
                                return;
                            } else {
                                for (File file : listOfFiles) {
                                    String ext = MiscUtils.getFileExtension(file.getName());
                                    if (ext.equalsIgnoreCase("xml")) {
                                        // An IOException thrown here stops the loop and jumps to
                                        // the catch, so the remaining files are not tried and only
                                        // that exception's message is reported.
                                        uploadFileFtpServer(mFTPSClient, file);
                                    }
                                }
                            }

                            // When no xml files were found the list is empty and this yields true,
                            // so an empty export folder is reported as success.
                            if (isAllUploaded()) {
                                G.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onSuccess();
                                    }
                                });
                            } else {
                                G.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure("Some files not uploaded!");
                                    }
                                });
                            }

                        } else {
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure("Connection Failed!");
                                }
                            });
                        }
                    } else {
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure("Connection Failed!");
                            }
                        });
                    }
                } catch (IOException e) {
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
                            callback.onFailure(e.getMessage());
                        }
                    });
                } finally {
                    try {
                        mFTPSClient.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    /**
     * Stops at the first false entry; an empty list counts as all uploaded.
     */
    private boolean isAllUploaded() {
        boolean allUploaded = true;
        for (boolean status :
                uploadsSucceeded) {
            if (!status) {
                allUploaded = false;
                break;
            }
        }
        return allUploaded;

    }

    /**
     * Stores the file under its local name in the current remote directory, which is backup_user
     * after the cwd above. Each call that gets past the upload adds exactly one entry to
     * uploadsSucceeded.
     */
    private void uploadFileFtpServer(FTPSClient mFTPSClient, File file) throws IOException {

        FileInputStream fis = null;

        fis = new FileInputStream(file);

        boolean status = mFTPSClient.storeFile(file.getName(), fis);
        if (status)
        uploadsSucceeded.add(true);
        else
            uploadsSucceeded.add(false);

    }

}
