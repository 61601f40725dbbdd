/*
 * Uploads a local XML file as the xml field of a form-encoded POST to an upload endpoint, on a
 * background thread. uploadXML checks that the path names a regular file, writes the UID and
 * FileID pairs, then streams the file in 1024-byte chunks, URL-encoding each chunk. It passes the
 * server's reply text to onCompleted. The callback runs on the worker thread and is called only on
 * success, while errors are only printed.
 */
package ir.valvitra.lib.servercommunications;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UploadXMLRequest
{
	/**
	 * Receives the raw response text; there is no failure method.
	 */
	public interface Callback
	{
		void onCompleted(String message);
	}
	
	private static final String UPLOAD_URL =
			"https://share1.server.example/upload.php";
	
	/**
	 * Returns immediately; if fileToUpload is missing or is a directory, nothing is sent and the
	 * callback is never called.
	 */
	@SuppressWarnings("unchecked")
	public void uploadXML(final File fileToUpload, final String uID, final String fileID, final Callback callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					if (fileToUpload.isFile())
					{
						Map postData = new HashMap();
						postData.put("UID", uID);
						postData.put("FileID", fileID);
						
						StringBuilder postReq = new StringBuilder();
						
						Iterator i = postData.keySet().iterator();
						boolean firstRun = true;
						while (i.hasNext())
						{
							String key = (String) i.next();
							try
							{
								if (!firstRun)
									postReq.append("&");
								postReq.append(key);
								postReq.append("=").append(URLEncoder.encode(
										(String) postData.get(key), "UTF-8"));
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
							firstRun = false;
						}
						
						URL url =
								new URL(UPLOAD_URL);
						HttpURLConnection con =
								(HttpURLConnection) url.openConnection();
						con.setDoOutput(true);
						con.setRequestMethod("POST");
						con.setRequestProperty("Accept-Charset", "UTF-8");
						con.addRequestProperty("Connection", "Keep-Alive");
						con.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");
						con.setReadTimeout(4000 /* milliseconds */);
						con.setConnectTimeout(4000 /* milliseconds */);
						
						con.connect();
						
						String postOnConnect = postReq.toString();
						DataOutputStream printout = new DataOutputStream(
								con.getOutputStream());
						printout.writeBytes(postOnConnect);
						
						// The file content follows the metadata pairs as the last field of the
						// body.
						printout.writeBytes("&xml=");
						FileInputStream fileStream = new FileInputStream(
								fileToUpload.getAbsolutePath());
						
						byte[] buffer = new byte[1024];
						int bytesRead = fileStream.read(buffer);
						// read returns -1 at end of file, which ends the loop. Multi-byte
						// characters are escaped byte by byte, so "é" stored as 0xC3 0xA9 is sent
						// as "%C3%A9", and decoding it gives back the same two bytes.
						while (bytesRead > 0)
						{
							// URL-encoded byte by byte: ISO-8859-1 maps each byte to one char and back
							printout.writeBytes(URLEncoder.encode(new String(buffer, 0, bytesRead, "ISO-8859-1"), "ISO-8859-1"));
							bytesRead = fileStream.read(buffer);
						}
						
						try
						{
							// getInputStream completes the request and waits for the reply; its
							// failures go to the catch below and are only printed.
							BufferedInputStream buf =
									new BufferedInputStream(con.getInputStream());
							BufferedReader br = new BufferedReader(
									new InputStreamReader(buf));
							
							String line;
							StringBuilder responseOutput = new StringBuilder();
							
							while ((line = br.readLine()) != null)
							{
								responseOutput.append(line);
							}
							
							Log.i("TAG27", "Upload xml Result: " + responseOutput.toString());
							if (callback != null)
								callback.onCompleted(responseOutput.toString());
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						finally
						{
							// Disconnects whether or not the reply was read successfully.
							if (con != null)
								con.disconnect();
						}
						printout.flush();
						printout.close();
					}
				}
				catch (Exception e)
				{
					// Failures opening the file, connecting or writing end here; only the stack
					// trace is printed.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
