/*
 * Sends XML text to a send endpoint in one form-encoded POST on a background thread, together with
 * user, file, recipient and title fields. uploadXML first writes the metadata pairs, then appends
 * an xml field whose value is the whole text URL-encoded as UTF-8, and finally reads the reply.
 * Success passes on the raw response body, while every failure is reduced to one fixed message;
 * both are delivered by posting to G.handler.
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
import java.util.Iterator;
import java.util.Map;

public class SendToAndUploadXMLRequest
{
	private static final String UPLOAD_URL =
			"https://share1.server.example/send.php";
	
	/**
	 * onCompleted gets the server's raw response text; onFailure always receives the same fixed
	 * string and never the exception detail.
	 */
	public interface Callback
	{
		void onCompleted(String message);
		
		void onFailure(String errorMessage);
	}
	
	/**
	 * Returns at once; each call spawns its own thread and connection, and a null callback
	 * silences every result.
	 */
	@SuppressWarnings("unchecked")
	public void uploadXML(final String sendData, final String folderTitle, final String uID, final String fileID, final String toPhoneNumber, final Callback callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// HashMap iteration order is not defined, so the four fields may be written in
					// any order; form decoding does not depend on that order.
					Map postData = new HashMap();
					postData.put("UID", uID);
					postData.put("FileID", fileID);
					postData.put("toPhoneNumber", toPhoneNumber);
					postData.put("Title", folderTitle);
					
					StringBuilder postReq = new StringBuilder();
					
					Iterator i = postData.keySet().iterator();
					boolean firstRun = true;
					while (i.hasNext())
					{
						String key = (String) i.next();
						try
						{
							// Ampersands separate the metadata pairs; the xml pair is added later
							// with its own leading ampersand.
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
					// Assigned only once, inside the inner try, so that the posted Runnable can
					// capture it.
					final String uploadResult;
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
					
					// Written after the metadata pairs, so the body ends with the xml field; for
					// example, the text "<root/>" is sent as "&xml=%3Croot%2F%3E".
					printout.writeBytes("&xml=");
					InputStream xmlStream =
							new ByteArrayInputStream(URLEncoder.encode(sendData, "UTF-8").getBytes("UTF-8"));
					
					byte[] buffer = new byte[1024];
					int bytesRead = xmlStream.read(buffer);
					// Copies the data in 1024-byte chunks; read returns -1 when the stream is
					// exhausted, and that ends the loop.
					while (bytesRead > 0)
					{
						printout.write(buffer, 0, bytesRead);
						bytesRead = xmlStream.read(buffer);
					}
					
					try
					{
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
						
						uploadResult = responseOutput.toString();
						Log.i("TAG27", "Upload xml Result: " + uploadResult);
						
						if (callback != null)
						{
							G.handler.post(new Runnable() {
								@Override
								public void run()
								{
									callback.onCompleted(uploadResult);
								}
							});
						}
					}
					catch (IOException e)
					{
						if (callback != null)
						{
							G.handler.post(new Runnable() {
								@Override
								public void run()
								{
									callback.onFailure("Can not connect!");
								}
							});
						}
					}
					finally
					{
						// Disconnects whether or not the reply was read; this happens before the
						// output stream below is flushed and closed.
						con.disconnect();
					}
					printout.flush();
					printout.close();
				}
				catch (final Exception e)
				{
					// Failures before the reply, such as URL, connect or write errors, are
					// reported with the same message as read failures.
					if (callback != null)
					{
						G.handler.post(new Runnable() {
							@Override
							public void run()
							{
								callback.onFailure("Can not connect!");
							}
						});
					}
				}
			}
		}).start();
	}
}
