/*
 * Sends XML to a caller-supplied converter address and reports the url value from the server's
 * JSON reply, working on a new background thread. convert2Doc posts UID and FileID as form fields,
 * then streams the URL-encoded XML as a final xml field in chunks of up to 1024 bytes. The
 * response is read into one string and parsed as a JSON object. A url value goes to onCompleted;
 * every other outcome goes to onFailure with one of three messages. Both are posted through
 * G.handler.
 */
package ir.valvitra.lib.servercommunications;

import android.util.Log;

import ir.valvitra.lib.application.G;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class ConvertXML2DOCRequest {
    /**
     * Set once in the constructor; every call to convert2Doc posts to this address.
     */
    final String converterUrl;


    public interface Callback {
        void onCompleted(String url);

        void onFailure(String errorMessage);
    }

    public ConvertXML2DOCRequest(String converterUrl) {
        this.converterUrl = converterUrl;
    }


    /**
     * Returns at once. Each call opens its own thread and connection, so calls do not share state
     * beyond converterUrl.
     */
    public void convert2Doc(final String xmlContent, final String uID, final String fileID, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("UID", uID);
                    parameters.put("FileID", fileID);
                    StringBuilder requestBody = new StringBuilder();
                    int i = 0;
                    // Fields come out in HashMap order joined by &; for example, UID 7 and FileID
                    // 12 may give FileID=12&UID=7.
                    for (String key : parameters.keySet()) {
                        try {
                            if (i != 0) requestBody.append("&");
                            requestBody.append(key).append("=").append(URLEncoder.encode(parameters.get(key), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        i++;
                    }
                    URL requestUrl = new URL(converterUrl);

                    Log.i("TAG45", "Converting with " + converterUrl);

                    HttpURLConnection httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");

                    httpURLConnection.addRequestProperty("Connection", "Keep-Alive");
                    httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpURLConnection.setReadTimeout(4000);
                    // Each timeout is 4000 ms, so a slow converter that takes longer to answer
                    // ends in the IOException handler below.
                    httpURLConnection.setConnectTimeout(4000);
                    httpURLConnection.connect();

                    String data = requestBody.toString();

                    DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());

                    // The XML content follows the form fields, URL-encoded like them
                    outputStream.writeBytes(data);
                    // The xml field goes last and is written by hand, so its large value can be
                    // streamed rather than built into the body string.
                    outputStream.writeBytes("&xml=");

                    // Encoding escapes &, = and non-ASCII characters, keeping the XML inside its
                    // own field and the stream ASCII.
                    InputStream inputStreamXmlContent = new ByteArrayInputStream(URLEncoder.encode(xmlContent, "UTF-8").getBytes("UTF-8"));

                    int byteRead, byteAvailable, bufferSize;
                    byte[] buffer;
                    final int maxBufferSize = 1024;


                    // bufferSize is refreshed before each read, so for 1500 encoded bytes the loop
                    // writes 1024 then 476 bytes, and the next read returns -1 and ends it.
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
                        // getInputStream completes the exchange and blocks for the reply; lines
                        // are joined without separators, which the JSON parse accepts.
                        BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bis));
                        String line;
                        StringBuilder result = new StringBuilder();
                        while ((line = bufferedReader.readLine()) != null) {
                            result.append(line);
                        }

                        Log.i("TAG27", "Upload xml Result: " + result.toString());

                        // A body that is not a JSON object throws JSONException. That exception
                        // skips the IOException handler and reaches the outer catch as Something
                        // went wrong!.
                        JSONObject jsonObject = new JSONObject(result.toString());
                        // A valid JSON object without a url key counts as failure.
                        if (jsonObject.has("url")) {
                            final String url = jsonObject.getString("url");
                            if (callback != null) {
                                G.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onCompleted(url);

                                    }
                                });
                            }
                        } else if (callback != null) {
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure("Failed to parse json response!");
                                }
                            });
                        }

                    } catch (IOException e) {
                        // Connect or read errors while getting the response end here with Can not
                        // connect!.
                        if (callback != null) {
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure("Can not connect!");
                                }
                            });
                        }
                    } finally {
                        httpURLConnection.disconnect();
                    }
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    // Catches failures outside the response read, such as a malformed
                    // converterUrl, connect or write errors, and JSON errors.
                    if (callback != null) {
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure("Something went wrong!");
                            }
                        });

                    }
                }
            }
        }).start();
    }
}
