/*
 * Loads the inbox list for the stored UID and shows it in a RecyclerView. onCreate wires the
 * adapter to inboxItems and calls loadInbox, which POSTs the UID on a new thread, parses the JSON
 * reply into InboxItem objects and posts either showItems or an error message through G.handler.
 * Both result paths hide the progress bar, and the adapter keeps reading the same list that
 * showItems refills.
 */
package ir.valvitra.lib.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.adapters.InboxAdapter;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.entities.InboxItem;
import ir.valvitra.lib.util.SharedPrefs;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What was sent to this user's UID. A tap downloads an item as XML (InboxAdapter) and makes the
 * result 56, so MainActivity checks the storage permission on return.
 */
public class InboxActivity extends AppCompatActivity implements InboxAdapter.ClickListener {

    private static final String INBOX_URL = "https://share1.server.example/inbox.php";
    /**
     * Handed to the adapter once; showItems refills this same list instead of replacing it, so the
     * adapter keeps seeing current data.
     */
    private final ArrayList<InboxItem> inboxItems = new ArrayList<>();
    private InboxAdapter adapter;
    private ProgressBar progressBar;
    private TextView textViewMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        setTitle(PersianCheck.langApp.equals("ar") ? R.string.inbox_ar : R.string.inbox);
        progressBar = findViewById(R.id.progressBar);
        textViewMessage = findViewById(R.id.textViewMessage);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new InboxAdapter(inboxItems, this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        loadInbox(new SharedPrefs(this).getString("UID"));
    }

    private void loadInbox(final String uid) {
        progressBar.setVisibility(View.VISIBLE);
        // Network work runs on a new thread; views are touched only inside the runnables posted to
        // G.handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(INBOX_URL).openConnection();
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept-Charset", "UTF-8");
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Connecting and each read give up after 4000 ms and land in the catch below,
                    // which shows the connection error.
                    con.setReadTimeout(4000);
                    con.setConnectTimeout(4000);
                    DataOutputStream printout = new DataOutputStream(con.getOutputStream());
                    // The body is a single form field, for example a UID of "a b" is sent as
                    // UID=a+b.
                    printout.writeBytes("UID=" + URLEncoder.encode(uid, "UTF-8"));
                    printout.close();
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine drops line breaks, so lines are joined with nothing between
                        // them; JSON parsing does not need them.
                        response.append(line);
                    }
                    final ArrayList<InboxItem> items = new ArrayList<>();
                    // The reply must be a top-level JSON array; anything else throws and shows the
                    // connection error instead of a list.
                    JSONArray jsonArray = new JSONArray(response.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // url, FileID and SaveTime are required and a missing one aborts the whole
                        // load; Title and From default to an empty string.
                        items.add(new InboxItem(object.getString("url"), object.optString("Title"), object.optString("From"),
                                object.getString("FileID"), object.getString("SaveTime")));
                    }
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showItems(items);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showMessage(PersianCheck.langApp.equals("ar") ? R.string.error_accessing_internet_ar : R.string.error_accessing_internet);
                        }
                    });
                } finally {
                    // Runs on success and on failure, after the matching result has been posted.
                    if (con != null) con.disconnect();
                }
            }
        }).start();
    }

    private void showItems(ArrayList<InboxItem> items) {
        progressBar.setVisibility(View.INVISIBLE);
        inboxItems.clear();
        inboxItems.addAll(items);
        adapter.notifyDataSetChanged();
        // An empty reply still clears the list and then shows the empty-inbox text in its place.
        if (items.isEmpty()) {
            showMessage(PersianCheck.langApp.equals("ar") ? R.string.inbox_empty_ar : R.string.inbox_empty);
        }
    }

    private void showMessage(int message) {
        progressBar.setVisibility(View.INVISIBLE);
        textViewMessage.setText(message);
        textViewMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onInboxItemClicked(int position) {
        // Only records the result code; the activity is not finished here.
        setResult(56);
    }

    @Override
    public void onActionModeStateChanged(boolean isActive) {
    }
}
