/*
 * Exports each Folder record in the default Realm to its own XML file and uploads the files to
 * backup_user on an FTPS server, on a background thread, reporting through FtpCallback posted to
 * G.handler. The worker thread opens the Realm, stores it in realm and queries all folders before
 * connecting. It then connects, logs in, protects the data channel and changes directory, and
 * calls uploadFolderFtpServer per folder. That method writes a temporary XML file in the cache
 * directory, uploads it and appends the outcome to uploadsSucceeded, which isAllUploaded reads to
 * choose the callback.
 */
package ir.valvitra.lib.servercommunications.ftp;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmResults;

import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.xml.XmlExporterV1;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FTPBackupXMLsOnServerV2 {


    private final FtpCallback callback;
    private  final FTPInfo ftpInfo;
    /**
     * Assigned on the worker thread at the start of each run and read by uploadFolderFtpServer.
     * Because a Realm instance is confined to the thread that opened it, that method must run
     * after the assignment and on the same thread.
     */
    private Realm realm;
    private final Context context;

    /**
     * Holds one entry per folder whose upload completed, true on success. It is created only in
     * the constructor, so results from earlier runs on the same instance still count in
     * isAllUploaded.
     */
    private ArrayList<Boolean> uploadsSucceeded;


    public FTPBackupXMLsOnServerV2(Context context, FTPInfo ftpInfo, FtpCallback callback) {
        this.context = context;
        this.callback = callback;
        this.ftpInfo = ftpInfo;

        uploadsSucceeded = new ArrayList<>();
    }

    public void backupOnFtpServer(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                realm = Realm.getDefaultInstance();

                FTPSClient mFTPClient = new FTPSClient();
                mFTPClient.setControlEncoding("UTF-8");


                // Covers every Folder record. An empty result uploads nothing, and the run then
                // ends in onSuccess.
                RealmResults<Folder> folders = realm.where(Folder.class).findAll();

                try {
                    // The platform's trust store checks the certificate chain, its verifier the host name.
                    mFTPClient.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
                    mFTPClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                    mFTPClient.connect(ftpInfo.host, ftpInfo.port);

                    int reply = mFTPClient.getReplyCode();
                    if (FTPReply.isPositiveCompletion(reply)) {
                        if (mFTPClient.login(ftpInfo.username, ftpInfo.password)) {
                            mFTPClient.execPBSZ(0);
                            mFTPClient.execPROT("P");
                            mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                            mFTPClient.enterLocalPassiveMode();
                            mFTPClient.changeToParentDirectory();

                            int status = mFTPClient.cwd("backup_user");
                            // Only the server's reply decides this branch. Any reply other than
                            // 250 ends the run, and the finally block still disconnects.
                            if (status != FTPReply.FILE_ACTION_OK) {
                                G.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onFailure("Change Directory Failed");
                                    }
                                });
                                return;
                            } else {
                                for (Folder folder: folders) {
                                    // An exception while exporting or uploading one folder skips
                                    // all later folders and is reported by the catch blocks with
                                    // its message.
                                    uploadFolderFtpServer(mFTPClient, folder);
                                }
                            }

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
                        mFTPClient.disconnect();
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
     * Each call creates a new temporary file whose name is the folder's creation-date key, a
     * random part and ".xml". It fills the file with the UTF-8 XML from writeOneFolderToXML and
     * uploads it as "<key>.xml". Folders that share a key therefore target the same remote name.
     */
    private void uploadFolderFtpServer(FTPClient mFTPClient, Folder folder) throws IOException {

        FileInputStream fis = null;

        File cache = context.getCacheDir();
        File xmlFile = File.createTempFile(String.valueOf(folder.getCreationDateAsKey()), ".xml", cache);
        FileOutputStream fos = new FileOutputStream(xmlFile);
        // The whole folder export is built in memory as one String before any byte is written.
        fos.write(new XmlExporterV1("", context, null).writeOneFolderToXML(realm, folder, false).getBytes("UTF-8"));
        fos.close();
        fis = new FileInputStream(xmlFile);

        boolean status = mFTPClient.storeFile(String.valueOf(folder.getCreationDateAsKey())+".xml", fis);
        if (status)
            uploadsSucceeded.add(true);
        else
            uploadsSucceeded.add(false);

    }

}
