/*
 * Asks the server to delete one inbox item, named by its FileID and SaveTime, with a form-encoded
 * POST on a new background thread. The response text, with line breaks dropped, goes to onSuccess
 * whatever it says; only exceptions lead to onFailure. Both callbacks are posted through
 * G.handler.
 */
package ir.valvitra.lib.servercommunications;

import android.util.Log;

import ir.valvitra.lib.application.G;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class DeleteRequest {
    private static final String DELETE_URL = "http://share1.server.example/delete.php";

    public interface Callback {
        void onSuccess(String message);

        void onFailure(String errorMessage);
    }

    /**
     * Returns at once. Success only means a response was read; the reply is passed through
     * unchecked, so callers must inspect the text themselves.
     */
    public void deleteInboxItem(final String fileID, final String saveTime, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("FileID", fileID);
                    parameters.put("SaveTime", saveTime);

                    StringBuilder requestBody = new StringBuilder();
                    int i = 0;
                    // Keys follow HashMap order, so the body may read SaveTime=...&FileID=... or
                    // the reverse, each value URL-encoded.
                    for (String key : parameters.keySet()) {
                        try {
                            if (i != 0) requestBody.append("&");
                            requestBody.append(key).append("=").append(URLEncoder.encode(parameters.get(key), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        i++;
                    }

                    URL url = new URL(DELETE_URL);

                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");

                    httpURLConnection.addRequestProperty("Connection", "Keep-Alive");
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpURLConnection.setReadTimeout(4000);
                    // Each timeout is 4000 ms, so an unreachable or silent server fails after
                    // about four seconds.
                    httpURLConnection.setConnectTimeout(4000);
                    httpURLConnection.connect();

                    String data = requestBody.toString();
                    DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                    // The body holds only two short fields, so it is written in one call without
                    // chunking.
                    outputStream.writeBytes(data);

                    try {
                        // getInputStream completes the exchange and waits; an HTTP error status
                        // makes it throw IOException, which the handler below reports as Can not
                        // connect!.
                        BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bis));
                        String line;
                        StringBuilder result = new StringBuilder();
                        while ((line = bufferedReader.readLine()) != null) {
                            result.append(line);
                        }

                        Log.i("TAG27", "delete Xml Result: " + result.toString());
                        if (callback != null) {
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // result is effectively final, so the posted runnable can read
                                    // it after this thread has moved on.
                                    callback.onSuccess(result.toString());
                                }
                            });

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure("Can not connect!");
                                }
                            });

                        }
                    } finally {
                        if (httpURLConnection != null)
                            httpURLConnection.disconnect();
                    }
                    outputStream.flush();
                    outputStream.close();

                } catch (Exception e) {
                    // Errors outside the response read, such as connect or write failures, are
                    // reported only as Error.
                    e.printStackTrace();
                    if (callback != null) {
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure("Error");

                            }
                        });

                    }
                }
            }
        }).start();
    }

}
