/*
 * Uploads every Folder in the default Realm to a backup server, sending one form-encoded POST per
 * folder from a new background thread. backupXMLs exports each folder to XML and passes it to
 * backupOneXml. That method sends the user ID, the folder's creation-date key, its title and the
 * backup timestamp as fields, then streams the URL-encoded XML as a final field. Every folder in a
 * run shares the timestamp given to the constructor. The callback is only ever reached through
 * G.handler, not called directly on the worker thread.
 */
package ir.valvitra.lib.servercommunications;

import android.content.Context;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.xml.XmlExporterV1;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class BackupXMLsRequest {
    private static final String UPLOAD_URL = "https://share1.server.example/backup.php";

    private Context context;
    private String uID;
    /**
     * Stored as a decimal string so it can go straight into the BackupID field of every request in
     * the run.
     */
    private String backupTimeStamp;

    public interface Callback {
        void onCompleted(String message);

        void onFailure(String errorMessage);
    }

    public BackupXMLsRequest(Context context, String uID, long backupTimeStamp) {
        this.context = context;
        this.uID = uID;
        this.backupTimeStamp = String.valueOf(backupTimeStamp);
    }

    /**
     * Returns at once. Folders are sent one after another, and the first exception for any folder
     * skips the rest, so earlier folders may already have been uploaded when failure is reported.
     */
    public void backupXMLs(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Opened on the worker thread because a Realm instance is bound to the thread that
                // opened it; the finally block closes it on every path.
                final Realm realm = Realm.getDefaultInstance();
                try {
                    RealmResults<Folder> folders = realm.where(Folder.class).findAll();
                    for (Folder folder : folders) {
                        XmlExporterV1 xmlExporterV1 = new XmlExporterV1("", context, null);
                        String xmlContent = xmlExporterV1.writeOneFolderToXML(realm, folder, false);
                        backupOneXml(xmlContent, uID, String.valueOf(folder.getCreationDateAsKey()), folder.getTitle(), backupTimeStamp);
                    }

                    if (callback != null) {
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the fa and ar language codes lead to onCompleted; for any
                                // other value the posted runnable calls neither method.
                                if (PersianCheck.langApp.equals("fa"))
                                    callback.onCompleted(context.getString(R.string.backup_to_server_done));
                                else if (PersianCheck.langApp.equals("ar")) {
                                    callback.onCompleted(context.getString(R.string.backup_to_server_done_ar));
                                }

                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception from the query, the export or a request lands here, including
                    // the SocketTimeoutException that backupOneXml raises when the response read
                    // fails.
                    if (callback != null) {
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure("Can not connect!");

                            }
                        });
                    }
                } finally {
                    realm.close();
                }

            }
        }).start();
    }

    private void backupOneXml(String xmlContent, String uID, String fileID, String title, String backupTimeStamp) throws IOException {
        HashMap<String, String> parameters = new HashMap<>();

        parameters.put("UID", uID);
        parameters.put("FileID", fileID);
        parameters.put("Title", title);
        parameters.put("BackupID", backupTimeStamp);


        StringBuilder requestBody = new StringBuilder();
        int i = 0;
        // HashMap order is not fixed, so fields may come out as, for example,
        // FileID=12&UID=7&Title=My+Notes&BackupID=42; the counter i puts an & before every field
        // but the first.
        for (String key : parameters.keySet()) {
            try {
                if (i != 0) requestBody.append("&");
                requestBody.append(key).append("=").append(URLEncoder.encode(parameters.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            i++;
        }

        URL url = new URL(UPLOAD_URL);
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");

        httpURLConnection.addRequestProperty("Connection", "Keep-Alive");
        httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Each timeout is 4000 ms, so a stalled connect or a silent server fails the folder after
        // about four seconds.
        httpURLConnection.setReadTimeout(4000);
        httpURLConnection.setConnectTimeout(4000);
        httpURLConnection.connect();

        String data = requestBody.toString();

        DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());

        // The XML content follows the form fields, URL-encoded like them
        outputStream.writeBytes(data);
        outputStream.writeBytes("&xml=");

        // URL-encoding turns &, = and non-ASCII characters in the XML into escapes, so the body
        // stays ASCII for writeBytes and the XML cannot break into other fields.
        InputStream inputStreamXmlContent = new ByteArrayInputStream(URLEncoder.encode(xmlContent, "UTF-8").getBytes("UTF-8"));

        int byteRead, byteAvailable, bufferSize;
        byte[] buffer;
        final int maxBufferSize = 1024;


        // bufferSize is recomputed from available() before each read, so the last write matches
        // the short tail. For 2500 encoded bytes the loop writes 1024, 1024, then 452, and the
        // next read returns -1. Empty XML gives a zero-length buffer and skips the loop.
        byteAvailable = inputStreamXmlContent.available();
        bufferSize = Math.min(byteAvailable, maxBufferSize);
        buffer = new byte[bufferSize];

        byteRead = inputStreamXmlContent.read(buffer);
        while (byteRead > 0) {
            outputStream.write(buffer, 0, bufferSize);
            byteAvailable = inputStreamXmlContent.available();
            bufferSize = Math.min(byteAvailable, maxBufferSize);
            byteRead = inputStreamXmlContent.read(buffer);
        }

        try {
            // Reading the response is what completes the exchange; the body is only logged, not
            // checked.
            BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bis));
            String line;
            StringBuilder result = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }

            Log.i("TAG21", "Backup result for : " + fileID + "  " + result.toString());
        } catch (IOException e) {
            // Any read failure is rethrown as SocketTimeoutException, an IOException, which stops
            // the folder loop in backupXMLs.
            throw new SocketTimeoutException();
        } finally {
            httpURLConnection.disconnect();
            outputStream.flush();
            outputStream.close();
        }
    }
}
