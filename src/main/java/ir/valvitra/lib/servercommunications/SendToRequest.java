/*
 * Asks the send endpoint, on a background thread, to forward a file to a recipient phone number,
 * using one form-encoded POST of four fields. sendTo builds the body, writes it, reads the whole
 * reply and passes the text to onSuccess. Unlike the posted callbacks elsewhere, this callback is
 * called directly on the worker thread. Failures are only printed, so a caller gets no signal when
 * the request fails.
 */
package ir.valvitra.lib.servercommunications;

import android.util.Log;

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
import java.util.Iterator;
import java.util.Map;

public class SendToRequest
{
	/**
	 * Reports success only; there is no error method.
	 */
	public interface Callback
	{
		void onSuccess(String message);
	}
	
	private static final String SEND_URL =
			"https://share1.server.example/send.php";
	
	/**
	 * Returns immediately; onSuccess later runs on the newly started thread, not on the caller's
	 * thread.
	 */
	@SuppressWarnings("unchecked")
	public void sendTo(final String fromUID, final String toPhoneNumber, final String fileID, final Callback callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					Map postData = new HashMap();
					postData.put("fromID", fromUID);
					postData.put("toPhoneNumber", toPhoneNumber);
					postData.put("FishID", fileID);
					// Fixed value for the xml field, sent unchanged on every call.
					postData.put("xml", "1555563799337");
					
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
							// URLEncoder turns spaces into "+" and "+" into "%2B"; for example,
							// "+98 912" becomes "%2B98+912".
							postReq.append("=").
									append(URLEncoder.
											encode((String) postData.get(key),
													"UTF-8"));
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						firstRun = false;
					}
					
					URL url =
							new URL(SEND_URL);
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
					
					// Connect and timeout failures jump to the outer catch, which only prints the
					// trace.
					con.connect();
					String postOnConnect = postReq.toString();
					DataOutputStream printout = new DataOutputStream(
							con.getOutputStream());
					printout.writeBytes(postOnConnect);
					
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
						
						Log.i("TAG27", "Send Xml Result: " + responseOutput.toString());
						// Invoked directly on this worker thread, not posted anywhere.
						if (callback != null)
							callback.onSuccess(responseOutput.toString());
					}
					catch (IOException e)
					{
						// A failed reply is only printed, and the callback is not called.
						e.printStackTrace();
					}
					finally
					{
						if (con != null)
							con.disconnect();
					}
					printout.flush();
					printout.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
}
