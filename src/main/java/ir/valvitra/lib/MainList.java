/*
 * Main screen listing the user's selected course years, with an end-side drawer of app actions and
 * a delete mode that turns row taps into removal prompts. onCreate wires views and listeners,
 * stores the built-in version in preferences and starts a background check that compares it with a
 * number fetched from the server, showing an update dialog on the UI thread when the server's is
 * higher. onResume rebuilds the course list and adapter each time. checkPersian either loads the
 * saved language or opens PersianCheck. The _deleteMode flag is shared by buttons, touches, row
 * clicks and Back, each change reaching the adapter through reset.
 */
package ir.valvitra.lib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import ir.valvitra.lib.util.AlertDialogCreator;

public class MainList extends ListActivity
{

	static final String TAG                    = "MainList";
	/**
	 * Display mode passed to PersianReshape.setPersian for dialog text; it is 0 until checkPersian
	 * reads it from SettingManager.
	 */
	private        int  _persianState;
	/**
	 * Built-in version, saved as a string in the VersionOfApp preferences and parsed as an int for
	 * the update check, so only its numeric order matters.
	 */
	private final  String appVersion             = "14040201";

	/**
	 * True while row taps ask to remove an entry instead of opening it; toggled by the delete
	 * button and cleared by touches outside the list, Back, and a confirmed removal.
	 */
	private boolean               _deleteMode;
	/**
	 * Source of the selected years behind the adapter; replaced on every onResume so row positions
	 * match the database.
	 */
	private CourseList            _courses;
	private MainListArrayAdapter  _mainListAdapter;

	/**
	 * Root-level lookups of the drawer buttons, used only to set their Persian or Arabic captions
	 * at the end of onCreate.
	 */
	private Button        btn_settings;
	private Button        btn_share;
	private Button        btn_help;
	private Button        btn_contact;
	private Button        btn_about;
	private Button        btn_exit;
	private FrameLayout   headerFrame;
	private ImageView     headerLogo;


	private DrawerLayout drawerLayout;
	
	/**
	 * Preferences file and key for the chosen language; the drawer's settings button overwrites
	 * the key with no.
	 */
	private static final String PREFS_NAME = "AppPrefs";
	private static final String KEY_LANG = "selectedLang";
	/**
	 * Uses the Persian logo when the language is fa and the Arabic logo for any other value; does
	 * nothing if the header frame or its logo view is absent.
	 */
	private void setHeaderLogo()
	{	
		String language=PersianCheck.getLangApp();
		if(headerFrame != null) {
			ImageView logo = headerFrame.findViewById(R.id.hed);
			if (logo != null) {

				if (language.equals("fa"))
					logo.setBackgroundResource(R.drawable.logofa);
				else {
					logo.setBackgroundResource(R.drawable.logoar);
				}
			}
		}		
	}

	/**
	 * Order matters here: setHeaderLogo runs before checkPersian has loaded the saved language, so
	 * it shows whatever PersianCheck already holds, and onResume sets it again afterwards. langApp
	 * is read after checkPersian, so images and captions use the loaded value.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		_persianState = 0;
		_deleteMode = false;
		_courses = null;

		super.onCreate(savedInstanceState);
		Log.i(TAG, "Starting");
		setContentView(R.layout.mainlist_lay);

		headerFrame= findViewById(R.id.heder);
		headerLogo= findViewById((R.id.hed));
		setHeaderLogo();
		btn_settings=findViewById(R.id.btn_settings);
		btn_share=findViewById(R.id.btn_share);
		btn_help=findViewById(R.id.btn_help);
		btn_contact=findViewById(R.id.btn_contact);
		btn_about=findViewById(R.id.btn_about);
		btn_exit=findViewById(R.id.btn_exit);

		// The user's answer arrives later in onRequestPermissionsResult; the returned flag is not
		// used here.
		isStoragePermissionGranted();
		// commit finishes before execute is called, so the background task compares against this
		// build's number.
		updateVersion(appVersion);
		// Runs the network check off the main thread, where a blocking HTTP call would stall the
		// screen.
		new updateApp().execute("");

		// The platform calls onResume right after onCreate, which replaces this list and adapter
		// with fresh ones.
		_courses = new CourseList(this);

		_mainListAdapter = new MainListArrayAdapter(	
				this,
				android.R.layout.simple_list_item_1,
				_courses.getSelectedYears(), _courses);
		setListAdapter(_mainListAdapter);
		checkPersian();

		final ImageView addBtn = findViewById(R.id.add_btn);
		final ImageView deleteBtn = findViewById(R.id.delete_btn);
		final ImageView aboutBtn = findViewById(R.id.about_us_btn);
		final ImageView headerMain = findViewById(R.id.header_main);
		final TextView  verText=findViewById(R.id.textView_version);
		final ImageView menu_icon=findViewById(R.id.meno_icon);

		drawerLayout = findViewById(R.id.drawer_layout);
		final String langApp = PersianCheck.getLangApp();

		// fa gets the Persian header and icons; any other language code gets the Arabic set, apart
		// from the shared add icon.
		if (langApp.equals("fa")) {
			verText.setText(R.string.version);
			headerMain.setImageDrawable(getResources().getDrawable(R.drawable.header));
			addBtn.setImageDrawable(getResources().getDrawable(R.drawable.addicon));
			deleteBtn.setImageDrawable(getResources().getDrawable(R.drawable.delete_teacher_no_action));
			aboutBtn.setImageDrawable(getResources().getDrawable(R.drawable.about));
		}
		else {

			verText.setText(R.string.version_ar);
			headerMain.setImageDrawable(getResources().getDrawable(R.drawable.header_ar));
			addBtn.setImageDrawable(getResources().getDrawable(R.drawable.addicon));
			deleteBtn.setImageDrawable(getResources().getDrawable(R.drawable.delete_teacher_no_action_ar));
			aboutBtn.setImageDrawable(getResources().getDrawable(R.drawable.about_ar));
		}
		
		addBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Leaving for the add screen also leaves delete mode; the adapter is not reset
				// here, but onResume builds a fresh one on return.
				_deleteMode = false;
				Intent listIntent = new Intent(MainList.this, DataGetter.class);
				startActivity(listIntent);
				if (drawerLayout != null)
					drawerLayout.closeDrawer(Gravity.END);
			}
		});

		aboutBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				_deleteMode = false;
				Intent listIntent = new Intent(MainList.this, AboutUs.class);
				// Only this button adds FLAG_ACTIVITY_NEW_TASK; the drawer's about button starts
				// the same screen without it.
				listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(listIntent);
				if (drawerLayout != null)
					drawerLayout.closeDrawer(Gravity.END);
			}
		});
		
		deleteBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Flips the mode and redraws the adapter with the new flag.
				if (_deleteMode)
					_deleteMode = false;
				else
					_deleteMode = true;
				_mainListAdapter.reset(null, _deleteMode);
				if (drawerLayout != null)
					drawerLayout.closeDrawer(Gravity.END);

			}
		});
		
		// The menu icon opens the drawer at the end edge, or closes it if it is already open.
		if (menu_icon != null)
		{
			menu_icon.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (drawerLayout != null)
					{
						if (drawerLayout.isDrawerOpen(Gravity.END))
						{
							drawerLayout.closeDrawer(Gravity.END);
						}
						else
						{
							drawerLayout.openDrawer(Gravity.END);
						}
					}
				}
			});
		}

		// راه‌اندازی Drawer Listener برای مدیریت باز و بسته شدن
		if (drawerLayout != null)
		{
			// Both callbacks are empty, so the listener changes no state.
			drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener()
			{
				@Override
				public void onDrawerOpened(View drawerView)
				{
				}

				@Override
				public void onDrawerClosed(View drawerView)
				{
				}
			});
		}

		// تنظیم آبکلیک برای دکمه‌های داخل Drawer
		View navDrawer = findViewById(R.id.nav_drawer);

		// Drawer buttons are looked up inside the drawer view; their handlers call closeDrawer
		// without null checks because this block runs only when both views exist.
		if (navDrawer != null && drawerLayout != null) {
			// دکمه
			// تنظیمات
			Button settingsBtn = navDrawer.findViewById(R.id.btn_settings);
			if (settingsBtn != null)
			{
				settingsBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// پاک‌کردن زبان و وضعیت ذخیره‌شده
						SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
						// Writes no for both the saved language and besure_permanent in AppPrefs
						// and sets the static PersianCheck.besure to match before opening
						// PersianCheck.
						editor.putString(KEY_LANG, "no");
						editor.apply();
						getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString("besure_permanent", "no").apply();

						PersianCheck.besure = "no";
						Intent intent = new Intent(MainList.this, PersianCheck.class);
						startActivity(intent);

						// بعد از باز کردن Activity، Drawer رو ببند
						drawerLayout.closeDrawer(Gravity.END);
					}
				});
			}

			// اشتراک گذاری
			Button shareBtn = navDrawer.findViewById(R.id.btn_share);
			if (shareBtn != null)
			{
				shareBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Offers the download page as plain text through the system chooser, whose
						// title is the same Persian text for both languages.
						Intent sharingIntent = new Intent(
								Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://www.app-site.example/DownLoad/");
						startActivity(Intent.createChooser(
								sharingIntent, "اشتراک\u200cگذاری لینک"));
						drawerLayout.closeDrawer(Gravity.END);

					}
				});
			}

			// راهنما
			Button helpBtn = navDrawer.findViewById(R.id.btn_help);
			if (helpBtn != null)
			{
				helpBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://app-site.example/Product/Archive/Android/"));
						startActivity(intent);
						drawerLayout.closeDrawer(Gravity.END);
					}
				});
			}

			// ارتباط با ما
			Button contactBtn = navDrawer.findViewById(R.id.btn_contact);
			if (contactBtn != null)
			{
				contactBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						Intent listIntent = new Intent(MainList.this, ContactUs.class);
						startActivity(listIntent);
						drawerLayout.closeDrawer(Gravity.END);
					}
				});
			}

			// درباره‌ما
			Button aboutNavBtn = navDrawer.findViewById(R.id.btn_about);
			if (aboutNavBtn != null)
			{
				aboutNavBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						Intent listIntent = new Intent(MainList.this, AboutUs.class);
						startActivity(listIntent);
						drawerLayout.closeDrawer(Gravity.END);
					}
				});
			}

			// خروج
			Button exitBtn = navDrawer.findViewById(R.id.btn_exit);
			if (exitBtn != null)
			{
				exitBtn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Closes the drawer, runs this activity's own Back handling, then
						// finishAffinity finishes this activity and those below it in the task
						// that share its affinity.
						drawerLayout.closeDrawer(Gravity.END);
						MainList.this.onBackPressed(); // خروج
						// از برنامه
						finishAffinity();
					}
				});
			}
		}

			// fa picks the Persian captions and any other value the Arabic ones; a button missing
			// from the layout is skipped.
			if(btn_settings!=null)
				btn_settings.setText(langApp.equals("fa")?"تنظیمات":"الاعدادات");
			if(btn_share!=null)
				 btn_share.setText(langApp.equals("fa")?"اشتراک گذاری":"شارک");
			if(btn_help!=null)
				btn_help.setText(langApp.equals("fa")?"راهنما":"\u062f\u0644\u06cc\u0644 \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062c");
			if(btn_contact!=null)
				btn_contact.setText(langApp.equals("fa")?"ارتباط با ما":"اتصل بنا");
			if(btn_about!=null)
				btn_about.setText(langApp.equals("fa")?"درباره ما":"معلومات عنا");
			if(btn_exit!=null)
				btn_exit.setText(langApp.equals("fa")?"خروج":"الخروج");
	}
	
	/**
	 * Returns true when writing to shared storage is already allowed or the OS is below API level
	 * 23; otherwise it starts the system request with code 22 and returns false.
	 */
	public  boolean isStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				return true;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
				return false;
			}
		}
        else
        { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Walks permissions and grantResults in step through index i. A denial for which the system
     * would not show a rationale brings up the write-permission alert whatever the permission is;
     * with a rationale, the alert appears only for WRITE_EXTERNAL_STORAGE. Granted results change
     * nothing. The alert uses the fa string for Persian and the _ar string otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int i = 0;
        for (String permission : permissions) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                boolean showRationale = shouldShowRequestPermissionRationale(permission);
                if (!showRationale) {
					String langApp = PersianCheck.getLangApp();

					if(langApp.equals("fa"))
						AlertDialogCreator.showAlert(this, getResources().getString(R.string.need_write_permission));
					else
						AlertDialogCreator.showAlert(this, getResources().getString(R.string.need_write_permission_ar));

                    //user also CHECKED "never ask again"
                } else {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
						String langApp = PersianCheck.getLangApp();

						if(langApp.equals("fa"))
							AlertDialogCreator.showAlert(this, getResources().getString(R.string.need_write_permission));
						else
							AlertDialogCreator.showAlert(this, getResources().getString(R.string.need_write_permission_ar));
                    }
                }
            } else {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                }
            }
            i++;
        }
    }




    /**
     * Receives touches that no child view consumed; a finger lifted outside the list's bounds
     * while in delete mode leaves delete mode and redraws the adapter. The event still goes on to
     * the default handling.
     */
    @Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			ListView listView = getListView();

			Rect listClip = new Rect(listView.getLeft(), listView.getTop(),
					listView.getRight(), listView.getBottom());
			if (listClip.contains((int) event.getX(), (int) event.getY()) == false)
				if (_deleteMode == true)
				{
					_deleteMode = false;
					_mainListAdapter.reset(null, false);
				}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * An empty saved language opens PersianCheck so one can be chosen; otherwise the value is
	 * handed to PersianCheck.setLangApp. _persianState is refreshed in both cases.
	 */
	void checkPersian() {

			SettingManager sm = new SettingManager(this);
			String language = sm.getLangState();
			_persianState = sm.getPersianState();
			if (language.equals("")) {
				Intent newActivity = new Intent(this, PersianCheck.class);
				startActivity(newActivity);
			} else {
				PersianCheck.setLangApp(language);
			}
	}
	
	/**
	 * Returns early, with no request, when neither a Wi-Fi nor a mobile link is up. Otherwise it
	 * reads the reply, strips tags and byte-order marks, trims it and compares it as an int with
	 * the stored version. The result is always null; the only effect is showUpdateAlert, which
	 * moves to the UI thread itself.
	 */
	private class updateApp extends AsyncTask< String,Void,String >{
		@Override
		protected String doInBackground ( String... param )
		{
			if(!haveNetworkConnection())
			{
				return null;
			}

			final String PREFS_NAME = "VersionOfApp";

			DefaultHttpClient client = new DefaultHttpClient ();
			HttpParams httpParameters = client.getParams();
			// Connect and read waits are each capped at 10000 ms, so a stalled server ends the
			// check through the IOException branch after about ten seconds.
			int timeoutConnection = 10000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			final HttpGet getMethod = new HttpGet("https://mobileupdate.app-site.example/");

			HttpResponse response;
			InputStream content = null ;
			try
			{
				response = client.execute(getMethod);
				content = response.getEntity ().getContent();
				BufferedReader reader = new BufferedReader (new InputStreamReader(content));
				StringBuilder builder = new StringBuilder();
				String line ;
				while ((line = reader.readLine() ) != null)
				{
					builder.append(line);
				}
				content.close();
				// The non-greedy pattern removes each tag separately: a reply of <p>14050101</p>
				// becomes 14050101. Lines were joined without separators, so a number split across
				// lines comes back whole.
				String Tempver = builder.toString().replaceAll("\\<.*?>","");

				// پاکسازی کاراکترهای نامرئی/BOM و فاصله‌ها
				StringBuilder clean = new StringBuilder();
				// Drops every U+FEFF byte-order mark wherever it appears; trim then removes
				// surrounding whitespace.
				for (char ch : Tempver.toCharArray()) {
					// BOM یا noise رو حذف کن
					if (ch == '\uFEFF') continue;

					clean.append(ch);
				}

				String trimmed = clean.toString().trim();
				try {
					// A reply that is not a plain int, such as empty text or 14050101a, throws
					// NumberFormatException and is only logged. With the stored 14040201, a server
					// value of 14050101 shows the dialog, while an equal or lower value does
					// nothing.
					int serverVer = Integer.parseInt(trimmed);
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
					// A missing stored value defaults to 0, so any positive server number would
					// bring up the alert.
					int myver = Integer.parseInt(settings.getString("version", "0"));
					if (myver < serverVer) {
						showUpdateAlert();
					}
				} catch (Exception e) {
					Log.e("MainList", "Error parsing version string: " + trimmed);
				}
			}
			catch (IOException e)
			{
				// Network and read failures are printed and the check ends without a dialog.
				e.printStackTrace ();
			}
			finally
			{
				// closes the connection, and the reply's stream with it, on every path
				client.getConnectionManager().shutdown();
			}
			return null;
		}
		
	}
	
	/**
	 * True when any reported network whose type name is WIFI or MOBILE is connected; networks of
	 * other types do not count.
	 */
	private boolean haveNetworkConnection ()
	{
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo)
		{
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}
	
	private void updateVersion (String v)
	{
		final String PREFS_NAME = "VersionOfApp";
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("version", v);
		// commit writes synchronously, so the value is on disk before the update task reads it.
		editor.commit();
	}

	/**
	 * Called from the background task, so all view work is posted to the UI thread. The Persian
	 * dialog's accept button opens the download web page and the Arabic one opens the package file
	 * directly. The later button has no listener and only dismisses. Failures to start a viewer
	 * are logged, not raised.
	 */
	private void showUpdateAlert() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TextView tv_title;
				TextView tv_text;

				tv_title = new TextView(getApplicationContext());
				tv_text = new TextView(getApplicationContext());

				String language = PersianCheck.getLangApp();

				if (language.equals("fa")) {
					tv_title.setText("بروز رسانی برنامه");
					tv_text.setText(R.string.updateVersion);
				} else {
					tv_title.setText("تحديث البرنامج");
					tv_text.setText(R.string.updateVersion_ar);
				}

				tv_title.setGravity(Gravity.CENTER);
				tv_title.setTextSize(25);
				// Title and message both get the Persian font in _persianState's mode, whichever
				// language is active.
				PersianReshape.setPersian(getApplicationContext(), tv_title, _persianState, getString(R.string.PersianFont));
				tv_text.setGravity(Gravity.CENTER);
				tv_text.setTextSize(18);
				PersianReshape.setPersian(getApplicationContext(), tv_text, _persianState, getString(R.string.PersianFont));

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainList.this);
				alertDialog.setCustomTitle(tv_title).setView(tv_text);
				if (language.equals("fa")) {
					alertDialog.setPositiveButton(PersianReshape.reshape("حالا"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW,
												Uri.parse("https://www.app-site.example/download/#Archive"));
										startActivity(intent);
									} catch (Exception e) {
										Log.e("w", "error link site");
									}
								}
							}).setNegativeButton(PersianReshape.reshape("بعدا"), null);


				} else {
					alertDialog.setPositiveButton(PersianReshape.reshape("الآن"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {
										Intent intent = new Intent(Intent.ACTION_VIEW,
												Uri.parse("https://app-site.example/download/OffLine/Mobile/Android/Archive.apk"));
										startActivity(intent);
									} catch (Exception e) {
										Log.e("w", "error link site");
									}
								}
							}).setNegativeButton(PersianReshape.reshape("لاحقا"), null);

				}
				alertDialog.show();
			}
		});
	}

	/**
	 * Normal mode opens DownloadList with the tapped position as the extra index, which refers to
	 * the same getSelectedYears order the adapter shows. Delete mode asks for confirmation
	 * instead.
	 */
	@Override
	protected void onListItemClick (ListView l, View v, final int position, long id)
	{
		if (_deleteMode == false)
		{
			Intent newActivity = new Intent(this, DownloadList.class);
			CourseInfo c = _courses.getSelectedYears().get(position);
			Log.i(TAG, "Selected year: " + c.getURL() + " at " + c.getYear());
			newActivity.putExtra("index", position);
			startActivity(newActivity);
			if (drawerLayout != null)
				drawerLayout.closeDrawer(Gravity.END);

		}
		else
		{
			TextView tv_title;
			TextView tv_text;
			tv_title = new TextView(this);
			tv_title.setText(_mainListAdapter.getTitle(position));
			tv_title.setTextSize(15);
			tv_title.setGravity(Gravity.RIGHT);
			tv_title.setPadding(3, 3, 6, 3);
			tv_text = new TextView(this);

			String langApp = PersianCheck.getLangApp();

			if(langApp.equals("fa"))
			{
				PersianReshape.setPersian(this, tv_title, _persianState, getString(R.string.PersianFont));
				tv_text.setText(getResources().getString(R.string.delete_msg));
			}
			else
			{
				// Arabic titles use mode 2 with the Arabic font; the message text below always
				// uses _persianState with the Persian font.
				PersianReshape.setPersian(this, tv_title, 2, getString(R.string.ArabicFont));
				tv_text.setText(getResources().getString(R.string.delete_msg_ar));
			}

			tv_text.setTextSize(20);
			tv_text.setGravity(Gravity.RIGHT);
			tv_text.setPadding(2, 2, 2, 2);
			PersianReshape.setPersian(this, tv_text, _persianState, getString(R.string.PersianFont));
			DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					// Only the positive button acts. It clears the course's selection in the
					// database, reloads the selection, leaves delete mode and gives the adapter
					// the new list, then falls through to the shared break. Negative or any other
					// button does nothing.
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						CourseInfo c = _courses.getSelectedYears().get(position);
						CourseDatabase.do_update_course_selection(MainList.this, c, false);
						_courses.refresh_selection();
						_deleteMode = false;
						_mainListAdapter.reset(_courses.getSelectedYears(), _deleteMode);
						if (drawerLayout != null)
							drawerLayout.closeDrawer(Gravity.END);
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						break;
					}
				}
			};

			// Persian uses the plain yes/no resources while Arabic reshapes its _ar strings first;
			// both buttons share one listener that branches on which.
			if (langApp.equals("fa"))
				(new AlertDialog.Builder(this)).setCustomTitle(tv_title).setView(tv_text)
						.setNegativeButton(R.string.no, deleteDialogClickListener)
						.setPositiveButton(R.string.yes, deleteDialogClickListener).show();
			else
				(new AlertDialog.Builder(this)).setCustomTitle(tv_title).setView(tv_text)
						.setNegativeButton(PersianReshape.reshape(getResources().getString(R.string.no_ar)), deleteDialogClickListener)
						.setPositiveButton(PersianReshape.reshape(getResources().getString(R.string.yes_ar)), deleteDialogClickListener).show();

		}
	}
	
	@Override
	protected void onPause ()
	{
		super.onPause();
	}

	@Override
	protected void onStop ()
	{
		super.onStop ();
	}
	
	/**
	 * Rebuilds the list and adapter on every return, so courses added or removed on other screens
	 * appear. Language and logo are reapplied after checkPersian has loaded the saved language.
	 */
	@Override
	protected void onResume ()
	{
		_courses = new CourseList(this); // to refresh
		checkPersian();

		setHeaderLogo();

		_mainListAdapter = new MainListArrayAdapter(this, android.R.layout.simple_list_item_1,
				_courses.getSelectedYears(), _courses);
		setListAdapter(_mainListAdapter);
		super.onResume();
	}

	/**
	 * Back first leaves delete mode, otherwise closes an open drawer, and only when neither
	 * applies does the default handling finish the activity.
	 */
	@Override
	public void onBackPressed() {
		if (_deleteMode) {
			// حالت حذف رو ببند
			_deleteMode = false;
			_mainListAdapter.reset(null, _deleteMode);

			// Drawer هم اگر باز بود، ببند
			if (drawerLayout != null)
				drawerLayout.closeDrawer(Gravity.END);

		} else {
			// اگر Drawer باز بود همونو ببند
			if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END);
			} else {
				// اگر هیچ‌کدام نبود رفتار پیش‌فرض رو اجرا کن (خروج از Activity)
				super.onBackPressed();


			}
		}
	}

}
