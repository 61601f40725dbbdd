/*
 * Fetches the URLs strictly in list order on one new thread per start call. Each response is
 * written to a File in the target directory, and FileOutputStream truncates any existing file of
 * that name. Results are delivered by posting to G.handler. After an error, no later file is tried
 * and onFinished is never posted. The list is read while the thread runs, so it should stay
 * unchanged until a callback ends the run.
 */
package ir.valvitra.lib.servercommunications;

import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.entities.DownloadURL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads each URL, one after another on a worker thread, into dir under its file name. The
 * callbacks run on the main thread: onProgress after each file (percent of the files done), then
 * onFinished, or onError at the first file that fails.
 */
public class MultipleDownloader {

    private final String dir;
    private final ArrayList<DownloadURL> downloadURLs;
    private final DownloadCallback callback;

    public interface DownloadCallback {
        void onProgress(int progress);

        void onFinished();

        void onError(String message);
    }

    public MultipleDownloader(String dir, ArrayList<DownloadURL> downloadURLs, DownloadCallback callback) {
        this.dir = dir;
        this.downloadURLs = downloadURLs;
        this.callback = callback;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File directory = new File(dir);
                    // Creates the whole directory tree when it is missing. This check runs once
                    // before any download, so a failure here reaches onError with no request made.
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new IOException("Unable to write on storage!");
                    }
                    for (int i = 0; i < downloadURLs.size(); i++) {
                        DownloadURL downloadURL = downloadURLs.get(i);
                        download(downloadURL.getUrl(), new File(directory, downloadURL.getDownloadFileName()));
                        // The percentage counts finished files, not bytes. With 3 URLs it reports
                        // 33, 66 and 100.
                        final int progress = (i + 1) * 100 / downloadURLs.size();
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(progress);
                            }
                        });
                    }
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinished();
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns a null exception message into the text "null"
                            // instead of passing null on.
                            callback.onError(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    private static void download(String address, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Timeouts are in milliseconds: 4 s to connect and 10 s for each read to wait. A timeout
        // throws and ends the whole run.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(4000);
        try {
            // Any status other than 200 fails this file before its output file is opened, so
            // nothing is written for it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Can not download " + address + ": " + connection.getResponseCode());
            }
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            // Disconnects even when the status check or the copy throws.
            connection.disconnect();
        }
    }
}
