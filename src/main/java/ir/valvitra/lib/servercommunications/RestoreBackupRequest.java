/*
 * Fetches a user's list of backup files from a restore endpoint on a background thread and hands
 * it back through a callback. The constructor fixes the user id. getBackupXMLs form-encodes that
 * id into a POST body, sends it, reads the whole reply as text, parses it as a JSON array and
 * turns each entry carrying a url into a DownloadURL. Both results and errors are handed over by
 * posting a Runnable to G.handler rather than by calling the callback on the worker thread.
 */
package ir.valvitra.lib.servercommunications;

import android.util.Log;

import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.entities.DownloadURL;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestoreBackupRequest
{
	private static final String RESTORE_URL =
			"https://share1.server.example/restore.php";
	
	/**
	 * User id sent as the UID form field on every request made by this instance.
	 */
	private final String uID;
	
	public RestoreBackupRequest(String uID)
	{
		this.uID = uID;
	}
	
	/**
	 * Receiver for the outcome of getBackupXMLs; both methods are invoked from Runnables posted to
	 * G.handler.
	 */
	public interface Callback
	{
		void onXMLsRetrieved(ArrayList<DownloadURL> items);
		
		void onError(String message);
	}
	
	/**
	 * Starts a new thread per call and returns at once; a null callback is allowed, and the
	 * request then still runs but its result is dropped.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void getBackupXMLs(final Callback callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				HttpURLConnection con = null;
				try
				{
					// With this single entry the body is just "UID=" plus the encoded id; for
					// example, the id "a b" gives "UID=a+b".
					Map postData = new HashMap();
					postData.put("UID", uID);
					
					StringBuilder postReq = new StringBuilder();
					
					Iterator i = postData.keySet().iterator();
					boolean firstRun = true;
					while (i.hasNext())
					{
						String key = (String) i.next();
						try
						{
							// The separator goes before every pair except the first, so the body
							// never starts with an ampersand.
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
							new URL(RESTORE_URL);
					con = (HttpURLConnection) url.openConnection();
					con.setDoOutput(true);
					con.setRequestMethod("POST");
					con.setRequestProperty("Accept-Charset", "UTF-8");
					con.addRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					// Both timeouts are 4 seconds; a slow server surfaces as an IOException and
					// goes to onError.
					con.setReadTimeout(4000 /* milliseconds */);
					con.setConnectTimeout(4000 /* milliseconds */);
					
					con.connect();
					
					String postOnConnect = postReq.toString();
					DataOutputStream printout = new DataOutputStream(
							con.getOutputStream());
					// writeBytes keeps only the low byte of each char, which loses nothing here
					// because the body is already URL-encoded ASCII.
					printout.writeBytes(postOnConnect);
					
					BufferedInputStream buf =
							new BufferedInputStream(con.getInputStream());
					BufferedReader br = new BufferedReader(
							new InputStreamReader(buf));
					
					String line;
					StringBuilder responseOutput = new StringBuilder();
					
					// readLine strips line breaks, so a multi-line reply is joined into one string
					// before parsing.
					while ((line = br.readLine()) != null)
					{
						responseOutput.append(line);
					}
					
					Log.i("TAG21", "Inbox result: " + responseOutput.toString());
					final ArrayList<DownloadURL> backupXMLs = new ArrayList<>();
					// Throws a JSONException if the reply is not a JSON array, and the general
					// catch below reports that through onError.
					JSONArray jsonArray =
							new JSONArray(responseOutput.toString());
					for (int d = 0; d < jsonArray.length(); d++)
					{
						JSONObject object = (JSONObject) jsonArray.get(d);
						// Entries without a url key are skipped, but an entry with a url and no
						// Title throws and ends the whole parse. The file name is the Title plus
						// ".xml", so the Title "notes" becomes "notes.xml".
						if (object.has("url"))
							backupXMLs.add(new DownloadURL(object.getString("url"), object.getString("Title") + ".xml"));
					}
					
					if (callback != null)
					{
						// backupXMLs is final so that the posted Runnable can capture it and hand
						// it over later.
						G.handler.post(new Runnable() {
							@Override
							public void run()
							{
								callback.onXMLsRetrieved(backupXMLs);
							}
						});
					}
					printout.flush();
					printout.close();
					
					if (con != null)
						con.disconnect();
				}
				catch (final IOException e)
				{
					// Network and stream failures end up here; getMessage may be null, and that
					// null is passed on to onError.
					e.printStackTrace();
					if (callback != null)
					{
						G.handler.post(new Runnable() {
							@Override
							public void run()
							{
								callback.onError(e.getMessage());
							}
						});
					}
					if (con != null)
						con.disconnect();
				}
				catch (final Exception e)
				{
					// Any other failure ends up here, such as a JSON parse error or a
					// ClassCastException from an array element that is not an object, and it is
					// reported the same way.
					if (con != null)
						con.disconnect();
					e.printStackTrace();
					if (callback != null)
					{
						G.handler.post(new Runnable() {
							@Override
							public void run()
							{
								callback.onError(e.getMessage());
							}
						});
					}
				}
			}
		}).start();
	}
}
