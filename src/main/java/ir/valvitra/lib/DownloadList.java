/*
 * Shows the lessons of one selected course in two parallel lists, one for audio and one for text,
 * and downloads lesson files on demand. The lessons come from a local course database. When
 * nothing is stored, or a lesson with voice or text has no date, UpdateTask scrapes the course web
 * page with Jsoup, builds CourseData entries, saves them and rebuilds both adapters. Clicks and
 * the bulk buttons hand DownloadInfo items to DownloadFileAsync, which uses a resumable voice
 * downloader or an HTML-rewriting text downloader for each file and shows percent progress in a
 * dialog. The shared _courses list backs both adapters, so list positions index it directly, and
 * scroll positions are kept per course in a preferences file.
 */
package ir.valvitra.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Activity for one course. It expects an int extra named index and uses the player_layout layout,
 * which holds separate audio and text lists.
 */
public class DownloadList extends Activity {

    static final String TAG = "DownloadList";

    /**
     * HTTP date format used both to parse a response's Last-Modified header and to send that time
     * back in If-Range. Locale.ENGLISH keeps day and month names in English whatever the device
     * language, as the HTTP date format requires.
     */
    static SimpleDateFormat _lastModifiedDateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                    Locale.ENGLISH);
    /**
     * Prefix for every saved text page. It declares a font face loaded from the app's asset folder
     * and sets right-to-left, justified body text, so the stored file renders styled without
     * network access; _HTML_Footer closes the same tags.
     */
    static String _HTML_Header    = "<!DOCTYPE html>"+
            "<html>" +
            "<head>  <style type=\"text/css\">@font-face {font-family: eshiatrad; src: url(\"file:///android_asset/font/eshiatrad.ttf\")} body { font-family: eshiatrad;  font-weight:600;  font-size: medium;   direction:rtl;  text-align: justify; line-height:150%; }</style> </head>" +
            "<body>\n";
    static String _HTML_Footer = "\n</body></html>";

    Context _context;

    /**
     * Holds the most recently started download task; the onPostExecute of a download task sets it
     * back to null.
     */
    AsyncTask<DownloadInfo, String, String> _asyncDownload;
    /**
     * Lessons of the selected course, filled from the database or by UpdateTask and shared by both
     * list adapters, so an item position in either list is an index into this list.
     */
    List<CourseData> _courses;
    /**
     * Course chosen through the intent's index extra. Its id keys the saved scroll positions, and
     * it is passed to the database whenever lessons are read or stored.
     */
    CourseInfo _selectedCourse = null;
    /**
     * Separate preferences file holding, per course, the last clicked position in each of the two
     * lists.
     */
    private SharedPreferences scrollPrefs;

    private FrameLayout headerFrame;
    private ImageView headerLogo,mrefreshbtn, trefreshbtn, refreshbtn;
    private ImageView splitter;
    private ImageView backBtn;
    /**
     * Persian display setting read from SettingManager in onCreate and passed to every
     * PersianReshape.setPersian call.
     */
    int _persianState = 0;

    /**
     * A hostname verifier that checks the session against the fixed site host.
     */
    private HostnameVerifier getHostnameVerifier() {
        // The hostname argument is not consulted: the default verifier is asked whether the
        // session's certificate fits one fixed host name, whatever host the connection reached.
        // VoiceFileDownloader installs this verifier on each HTTPS connection.
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify("www.eshia.ir", session);
            }
        };
    }

    /**
     * Reads the course's lessons from the database and shows them, or starts UpdateTask to fetch
     * them from the site. The site is used when nothing is stored or when any lesson with voice or
     * text lacks a date, so a course whose page yields no date for such a lesson is fetched again
     * on each load.
     */
    private void _load_from_db() {
        _courses = CourseDatabase.do_list_course_data(this, _selectedCourse);
        // Restoring scroll here works although the adapters are set further down, because the
        // positions are applied through View.post, which runs only after this method returns.
        restoreListPositions();
        boolean updateFromSite = (_courses == null) || 
            _courses.isEmpty();
        if (!updateFromSite) {
            // Lessons with neither voice nor text are skipped, so a missing date on them never
            // forces a refresh.
            for (CourseData c : _courses) {
                if (!(c.has_voice() || c.has_text()))
                    continue;
                String lessonDate = c.getLessonDate();
                if (lessonDate == null || lessonDate.trim().isEmpty() || lessonDate.equals("")) {
                    updateFromSite = true;
                    break;
                }
            }
        }
        // UpdateTask rebuilds both adapters itself in onPostExecute, so the adapters are set here
        // only on the database path.
        if (updateFromSite)
            new UpdateTask().execute("");
        else
        {
            for (CourseData c : _courses) {
				if (c.has_voice()) {
					c.getVoiceVisited();
				}
				if (c.has_text()) {
					c.getTextVisited();
				}
			}
            ListView audioList = findViewById(R.id.audio_list);
            // Both adapters wrap the same list object, so rows in the audio and text lists line up
            // by position.
            audioList.setAdapter(new PlayerArrayAdapter(this, R.layout.list_item2, _courses));
            ListView textList = findViewById(R.id.text_list);
            textList.setAdapter(new TextPlayerArrayAdapter(this, R.layout.list_item2, _courses));
        }
    }

    public Context getContext()
    {
        // Returns the application context, not this activity.
        return this.getApplicationContext();
    }
    /**
     * Picks the header logo from the app language: the Persian logo for fa and the Arabic one for
     * any other value. It does nothing when the header frame or its logo view is absent.
     */
    private void setHeaderLogo() {
        String locale = PersianCheck.getLangApp(); // زبان دلخواه کاربر
        if (headerFrame != null) {
            ImageView logo = headerFrame.findViewById(R.id.hed);
            if (logo != null) {
                if (locale.equals("fa")) {
                    logo.setBackgroundResource(R.drawable.logofa);
                } else {
                    logo.setBackgroundResource(R.drawable.logoar);
                }
            }
        }
    }
    private void setupBackButton() {
        if (backBtn != null) {
            backBtn.setOnClickListener(v -> {

                onBackPressed();
            });
        }
    }

    /**
     * Stores the clicked position under listType + _pos_ + course id. Callers pass audio or text,
     * so the keys match those read in restoreListPositions. Without a selected course nothing is
     * stored.
     */
    private void saveLastPosition(String listType, int position) {
        if (_selectedCourse == null) return;
        scrollPrefs.edit().putInt(listType + "_pos_" + _selectedCourse.getId(), position).apply();
    }

    private void restoreListPositions() {
        if (_selectedCourse == null) return;
        // -1 is the default and means no position was saved for this course and list; any other
        // value is scrolled to.
        int audioPos = scrollPrefs.getInt("audio_pos_" + _selectedCourse.getId(), -1);
        int textPos = scrollPrefs.getInt("text_pos_" + _selectedCourse.getId(), -1);

        final ListView listAudio = findViewById(R.id.audio_list);
        final ListView listText = findViewById(R.id.text_list);

        if (audioPos != -1 && listAudio != null) {
            // setSelection is deferred with post so it runs on a later pass of the main thread,
            // after the adapter has been set on the list.
            listAudio.post(new Runnable() { @Override public void run() { listAudio.setSelection(audioPos); } });
        }

        if (textPos != -1 && listText != null) {
            listText.post(new Runnable() { @Override public void run() { listText.setSelection(textPos); } });
        }
    }

    /**
     * Builds a large-text toast whose view is a TextView shaped by PersianReshape. Callers call
     * show() themselves and must do so on the UI thread, so background code wraps the call in
     * runOnUiThread.
     */
    private Toast makeToast(int msg) {
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(30);
        PersianReshape.setPersian(this, tv, _persianState, getString(R.string.PersianFont));

        Toast toast = new Toast(this);
        toast.setView(tv);
        toast.setDuration(Toast.LENGTH_SHORT);

        return toast;
    }

    /**
     * Scrapes the course page in the background, turns each table row into a CourseData, saves the
     * list to the database, then rebuilds both lists. Progress is published as a pair of percent
     * and message and shown in a modal dialog that can't be cancelled.
     */
    private class UpdateTask extends AsyncTask<String, String, String> {

        /**
         * The dialog is created along with the task object, so the task must be constructed on the
         * UI thread, as every caller here does.
         */
        ProgressDialog _dialog = new ProgressDialog(DownloadList.this);
        private TextView _titleView;
        /**
         * Row count taken from the voice cells; it bounds the loop and is the divisor of the
         * progress percentage.
         */
        private int totalLessons = 0;
        /**
         * App language, read once in onPreExecute and used for every status message: fa picks
         * Persian text, anything else Arabic.
         */
        private String lang;

        @Override
        protected void onPreExecute() {
            _titleView = new TextView(DownloadList.this);
            lang = PersianCheck.getLangApp();
            if(lang.equals("fa")) {
                _titleView.setText(R.string.wait_msg);
            }
            else{
                _titleView.setText(R.string.wait_msg_ar);
            }
            _titleView.setTextSize(20);
            _titleView.setGravity(Gravity.CENTER);
            _titleView.setPadding(0, 7, 10, 0);
            PersianReshape.setPersian(DownloadList.this, _titleView, _persianState, getString(R.string.PersianFont));
            // The custom title doubles as the status line, because onProgressUpdate rewrites its
            // text with each published message.
            _dialog.setCustomTitle(_titleView);
            _dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A maximum of 100 matches the percent strings published by doInBackground.
            _dialog.setMax(100);
            _dialog.setProgress(0);
            _dialog.setCancelable(false);
            _dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {					
            try {
                String url = _selectedCourse.getURL();
                Log.i(TAG, "Updating list from " + url);
                int retries = 3;
                Document doc = null;

                while (retries > 0 && doc == null) {
                    doc = Jsoup.connect(url)
                            .timeout(5000)
                            .get();
                    if (doc != null) {
                        // First progress step: 20 percent once the page is loaded. The remaining
                        // 80 is shared among the lessons.
                        publishProgress("20", lang.equals("fa") ? "صفحه لود شد..." : "تم تحميل الصفحة...");
                        try { Thread.sleep(200); } catch (InterruptedException e) { Log.w(TAG, "Sleep interrupted"); }
                        break;
                    }
                    retries--;
                }

                if (doc == null) {
                    runOnUiThread(new Runnable() { @Override public void run() { makeToast(R.string.error_connection).show(); } });
                    Log.e(TAG, "doc==null");
                    publishProgress("0", lang.equals("fa") ? "خطا در اتصال!" : "خطأ في الاتصال!");
                    try { Thread.sleep(500); } catch (InterruptedException e) { Log.w(TAG, "Sleep interrupted error"); }
                    return null;
                }

                // Lessons are read from three parallel column selections matched by index. The
                // voice cells set the count, so any text or subject cells beyond the number of
                // voice cells are ignored.
                Elements dataVoice = doc.select("td.course-voice-download");
                Elements dataText = doc.select("td.course-text");
                Elements dataSubject = doc.select("td.course-subject");

                // With no voice cells the task stops at 100 percent without touching _courses or
                // the database, so onPostExecute shows whatever list was there before.
                totalLessons = dataVoice.size();
                if (totalLessons == 0) {
                    publishProgress("100", lang.equals("fa") ? "هیچ درسی یافت نشد!" : "لم يتم العثور على أي درس!");
                    try { Thread.sleep(500); } catch (InterruptedException e) { Log.w(TAG, "Sleep interrupted"); }
                    return null;
                }

                // A fresh list replaces _courses before the loop. The rows added from here on are
                // what gets saved and what both adapters show.
                _courses = new ArrayList<CourseData>();

                // A count mismatch is only logged; missing text and subject cells are filled with
                // empty cells below.
                if(dataVoice.size() != dataText.size()) {
                    Log.w(TAG, "How size of texts is different from size of voices?");
                }

                for(int i = 0; i < dataVoice.size(); i++) {
                    // on cancel, the lessons read so far are still saved below
                    if(isCancelled()) break;

                    Element voiceCell = dataVoice.get(i);
					// a lesson with no text or subject cell reads as an empty cell
					final Element textCell = i < dataText.size() ? dataText.get(i) : new Element("td");
					Element subjectElem = i < dataSubject.size() ? dataSubject.get(i) : new Element("td");

                    // Topic from the subject cell. An empty topic becomes a fixed placeholder
                    // ending in 1 when the text cell has a dated link, and a single space
                    // otherwise, so topic is never empty after these checks.
                    String topic = subjectElem.text().trim();
					if (topic.isEmpty() && textCell.select("a.date").first() != null) {
						topic = "بدون موضوع " + (1);
					}
					if (topic.isEmpty()) {
						topic = " ";
					}
					// The date is tried from four sources in turn, each used only while lessonDate
					// is still empty: the left-to-right span inside the a.date link, the link's
					// href, the link text, and finally the whole text cell.
					Element aEl = textCell.select("a.date").first();
                    String lessonDate = "";
                    if (aEl != null) {
                        // 1. span[dir=ltr]
                        Elements dateSpan = aEl.select("span[dir=ltr]");
                        if (!dateSpan.isEmpty()) {
                            String raw = dateSpan.first().text().trim();
                            Log.i(TAG, "Raw span text for lesson " + i + ": '" + raw + "' (length: " + raw.length() + ")");

                            // پاک کردن هر غیرعدد (مثل &nbsp;، space، NBSP و ...)
                            String spanDate = raw.replaceAll("[^0-9]", "");
                            Log.i(TAG, "Cleaned span date for lesson " + i + ": '" + spanDate + "' (length: " + spanDate.length() + ")");

                            // After everything but digits is stripped, 8 digits become yyyy/mm/dd
                            // and 6 digits become yy/mm/dd. A span reading 2023 05 12 gives
                            // 20230512 and then 2023/05/12, while 230512 gives 23/05/12. Any other
                            // length falls through to the href.
                            if (spanDate.length() == 8 && spanDate.matches("\\d{8}")) {
                                lessonDate = spanDate.substring(0,4) + "/" + spanDate.substring(4,6) + "/" + spanDate.substring(6,8);
                                Log.i(TAG, "Formatted 8-digit date from span for lesson " + i + ": " + lessonDate);
                            } else if (spanDate.length() == 6 && spanDate.matches("\\d{6}")) {
                                lessonDate = spanDate.substring(0,2) + "/" + spanDate.substring(2,4) + "/" + spanDate.substring(4,6);
                                Log.i(TAG, "Formatted 6-digit date from span for lesson " + i + ": " + lessonDate);
                            } else {
                                Log.w(TAG, "Invalid span date format (after clean) for lesson " + i + ": '" + spanDate + "' – skipping to fallback");
                            }
                        }

                        // 2. href (fallback)
                        if (lessonDate.isEmpty()) {
                            // The date is expected as the digits just before the last slash. For
                            // the href a/b/20230512/ the last slash is at index 12, so characters
                            // 4 to 11, 20230512, give 2023/05/12. The 6-digit form is tried only
                            // when that slash sits at index 7 or 8.
                            String href = aEl.attr("href");
                            if (!href.isEmpty()) {
                                int lastSlash = href.lastIndexOf('/');
                                Log.i(TAG, "Href last 8 chars for lesson " + i + ": " + (lastSlash > 8 ? href.substring(lastSlash - 8, lastSlash) : "N/A"));
                                if (lastSlash > 8) {
                                    String digits8 = href.substring(lastSlash - 8, lastSlash);
                                    if (digits8.length() == 8 && digits8.matches("\\d{8}")) {
                                        lessonDate = digits8.substring(0,4) + "/" + digits8.substring(4,6) + "/" + digits8.substring(6,8);
                                        Log.i(TAG, "Formatted 8-digit date from href for lesson " + i + ": " + lessonDate);
                                    }
                                } else if (lastSlash > 6) {
                                    String digits6 = href.substring(lastSlash - 6, lastSlash);
                                    if (digits6.length() == 6 && digits6.matches("\\d{6}")) {
                                        lessonDate = digits6.substring(0,2) + "/" + digits6.substring(2,4) + "/" + digits6.substring(4,6);
                                        Log.i(TAG, "Formatted 6-digit date from href for lesson " + i + ": " + lessonDate);
                                    }
                                }
                            }
                        }

                        // 3. a.text() (fallback)
                        if (lessonDate.isEmpty()) {
                            // The link text gets the same 8- and 6-digit handling. When its digits
                            // form neither length, a regex takes the first yyyy/mm/dd or
                            // dd/mm/yyyy substring: Lesson 12 2023/05/12 strips to 10 digits, so
                            // the regex yields 2023/05/12.
                            String aText = aEl.text().trim();
                            Log.i(TAG, "a.text() raw for lesson " + i + ": '" + aText + "'");
                            if (!aText.isEmpty()) {
                                String cleanA = aText.replaceAll("[^0-9]", "");
                                if (cleanA.length() == 8 && cleanA.matches("\\d{8}")) {
                                    lessonDate = cleanA.substring(0,4) + "/" + cleanA.substring(4,6) + "/" + cleanA.substring(6,8);
                                } else if (cleanA.length() == 6 && cleanA.matches("\\d{6}")) {
                                    lessonDate = cleanA.substring(0,2) + "/" + cleanA.substring(2,4) + "/" + cleanA.substring(4,6);
                                } else {
                                    Matcher m = Pattern.compile("(\\d{4}/\\d{2}/\\d{2})|(\\d{2}/\\d{2}/\\d{4})").matcher(aText);
                                    if (m.find()) {
                                        lessonDate = m.group(1) != null ? m.group(1) : m.group(2);
                                    }
                                }
                            }
                        }
                    }

                    // 4. tdText (fallback)
                    if (lessonDate.isEmpty()) {
                        // Last resort over the whole text cell, with the same rules; it is also
                        // reached when the cell has no a.date link at all. If this fails too,
                        // lessonDate stays empty, and _load_from_db starts another site update on
                        // the next load when the lesson has voice or text.
                        String tdText = textCell.text().trim();
                        Log.i(TAG, "tdText raw for lesson " + i + ": '" + tdText + "'");
                        if (!tdText.isEmpty()) {
                            String cleanTd = tdText.replaceAll("[^0-9]", "");
                            if (cleanTd.length() == 8 && cleanTd.matches("\\d{8}")) {
                                lessonDate = cleanTd.substring(0,4) + "/" + cleanTd.substring(4,6) + "/" + cleanTd.substring(6,8);
                            } else if (cleanTd.length() == 6 && cleanTd.matches("\\d{6}")) {
                                lessonDate = cleanTd.substring(0,2) + "/" + cleanTd.substring(2,4) + "/" + cleanTd.substring(4,6);
                            } else {
                                Matcher m = Pattern.compile("(\\d{4}/\\d{2}/\\d{2})|(\\d{2}/\\d{2}/\\d{4})").matcher(tdText);
                                if (m.find()) {
                                    lessonDate = m.group(1) != null ? m.group(1) : m.group(2);
                                }
                            }
                        }
                    }

                    Log.i(TAG, "Final lessonDate for lesson " + i + " ('" + topic + "'): '" + lessonDate + "'");

                    // fallback title when the topic is empty
					String courseTitle = topic;
					if (topic.isEmpty() && !lessonDate.isEmpty()) {
						courseTitle = "بدون عنوان - " + lessonDate;
					} else if (topic.isEmpty() && lessonDate.isEmpty()) {
						courseTitle = "بدون عنوان و تاریخ";
					}

					// Only the first anchor of each cell is used. A cell without an anchor gives a
					// null link, which CourseData receives as is.
					String textLink = textCell.getElementsByTag("a").size() > 0
							? textCell.getElementsByTag("a").get(0).attr("href") : null;
					String voiceLink = voiceCell.getElementsByTag("a").size() > 0
							? voiceCell.getElementsByTag("a").get(0).attr("href") : null;

					// The untrimmed subject text is stored alongside the computed title.
					CourseData course = new CourseData(
							subjectElem.text(), courseTitle,
							textLink, voiceLink, lessonDate
					);
					_courses.add(course);

                    // Integer percent from 20 to 100. With 40 lessons, after index 9 it is 20 +
                    // 10*80/40 = 40, and after the last lesson it is 20 + 40*80/40 = 100.
                    int progress = 20 + (i + 1) * 80 / totalLessons;
                    String progressText = lang.equals("fa") ? String.format("به روز رسانی درس‌ها: %d از %d...", i + 1, totalLessons) : String.format("تحديثُ الدروس: %d من %d...", i + 1, totalLessons);
                    publishProgress(String.valueOf(progress), progressText);
                    // The sleeps between steps give the dialog time to show each message and add
                    // 50 ms per lesson.
                    try { Thread.sleep(50); } catch (InterruptedException e) { Log.w(TAG, "Sleep interrupted in loop"); }
                }

                // The list is saved even when the loop stopped early, so the database then holds
                // only the lessons read so far.
                CourseDatabase.do_set_course_data(DownloadList.this, _selectedCourse, _courses);
                publishProgress("100", lang.equals("fa") ? "بروز رسانی درس‌ها انجام شد." : "اكتملت عمليةُ تحديثِ الدروس.");
                try { Thread.sleep(500); } catch (InterruptedException e) { Log.w(TAG, "Sleep interrupted final"); }
                return null;
            } catch (final IOException ex) {
                runOnUiThread(new Runnable() { @Override public void run() { makeToast(R.string.error_connection).show(); } });
                Log.e(TAG, "Jsoup.connect: " + ex.toString());
                publishProgress("0", "خطا: " + ex.getMessage());
                try { Thread.sleep(500); } catch (InterruptedException e) { Log.w(TAG, "Sleep interrupted catch"); }
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (values.length >= 2) {
                // Every publishProgress call in this task passes an integer string first, so the
                // parse holds; calls with fewer than two values are ignored.
                int progress = Integer.parseInt(values[0]);
                String message = values[1];
                _dialog.setProgress(progress);
                if (_titleView != null) {
                    _titleView.setText(message);
                    PersianReshape.setPersian(DownloadList.this, _titleView, _persianState, getString(R.string.PersianFont));
                }
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread whatever doInBackground returned. The adapters are rebuilt
            // over the current _courses, and the saved scroll positions are applied again to the
            // new adapters.
            _dialog.dismiss();
            ((ListView)findViewById(R.id.audio_list)).setAdapter(new PlayerArrayAdapter(DownloadList.this, R.layout.list_item2, _courses));
            ((ListView)findViewById(R.id.text_list)).setAdapter(new TextPlayerArrayAdapter(DownloadList.this, R.layout.list_item2, _courses));
            restoreListPositions();
            super.onPostExecute(result);
        }
    }

    private class DownloadInfo {
        public DownloadInfo(CourseData course, String toDownload, String targetPath) {
            Course = course; ToDownload = toDownload; TargetPath = targetPath;
        }
        public CourseData Course;
        public String			ToDownload;
        public String			TargetPath;
    }

    /**
     * Implemented by DownloadFileAsync and called by the downloaders. OnProgress receives byte
     * counts after each chunk, and isCancelled is checked between chunks so a cancel stops the
     * copy.
     */
    private interface IDownloadCallbacks {
        void	OnProgress(long totalSize, long downloadedAmount);
        boolean	isCancelled();
    }

    /**
     * A downloader fetches one file per DownloadFile call. Pause and Resume only flip a flag that
     * VoiceFileDownloader checks between reads.
     */
    private interface IFileDownloader {
        void DownloadFile(String fileUrl, String targetPath, IDownloadCallbacks callbacks);
        boolean isPaused();
        void Pause();
        void Resume();
    }

    /**
     * Holds the pause flag for both downloaders. DownloadFileAsync creates a new downloader for
     * each file, so the flag starts false every time.
     */
    private abstract class FileDownloader implements IFileDownloader {
        @Override
        public boolean isPaused() {
            return this._pauseFlag;
        }

        @Override
        public void Pause() {
            this._pauseFlag = true;
        }

        @Override
        public void Resume() {
            this._pauseFlag = false;
        }

        private boolean _pauseFlag = false;
    }

    /**
     * Downloads an audio file into targetPath.part and renames it when complete. The part file
     * holds the full size plus a 16-byte trailer: the Last-Modified time as a long at offset
     * totalSize and the downloaded byte count at totalSize+8, which lets an interrupted download
     * resume with a Range request.
     */
    private class VoiceFileDownloader extends FileDownloader {
        @Override
        public void DownloadFile(String fileUrl, String targetPath, IDownloadCallbacks callbacks) {
            long lastModifiedDate = 0;
            RandomAccessFile tf = null;
            String tempFile = targetPath + ".part";
            File partFile = new File(tempFile);
            long downloadedSize = 0;
            // An existing part file is resumed by reading its last 16 bytes, in the order the
            // trailer is written. If that fails, as when a part file shorter than 16 bytes makes
            // the seek negative, both values fall back to 0 and the download restarts from the
            // beginning.
            if(partFile.isFile()) {
                // part file does exist, so get the size and latest modification date.
                try {
                    tf = new RandomAccessFile(tempFile, "rw");
                    tf.seek(tf.length()- 16);
                    lastModifiedDate = tf.readLong();
                    downloadedSize = tf.readLong();
                } catch (IOException e) {
                    lastModifiedDate = 0;
                    downloadedSize = 0;
                }
            } else {
                // no part file so make sure that directory exists
                partFile.getParentFile().mkdirs();
            }
            try {
                // The URL is the site root from resources plus the relative path; the cast
                // requires an https root.
                URL url = new URL(getString(R.string.eshia_root) + fileUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                try {
                    conn.setHostnameVerifier(getHostnameVerifier());
                    conn.setConnectTimeout(2000);
                    conn.setReadTimeout(3000);

                    // With a stored count only the rest of the file is requested. If-Range makes
                    // the server send the whole file instead of the range when the file changed
                    // since the saved Last-Modified time.
                    if (downloadedSize != 0) {
                        conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
                        if(lastModifiedDate != 0) {
                            conn.setRequestProperty("If-Range", _lastModifiedDateFormat.format(new Date(lastModifiedDate)));
                        }
                    }
                    conn.connect();
                    // Content-Length of this response: the full size for a 200 and only the
                    // remaining bytes for a 206. A missing header makes Long.valueOf throw, and
                    // the generic catch below ends the download with a log line.
                    long totalSize = Long.valueOf(conn.getHeaderField("Content-Length"));

                    // If no range was requested or range not satisfied
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        // get last modified date if there is any
                        String tempLM = conn.getHeaderField("Last-Modified");
                        // Any answer other than 206 restarts from zero. The part file is sized to
                        // the body plus the trailer, the new Last-Modified time (0 when the header
                        // is absent) is written at totalSize, and writing starts at offset 0.
                        lastModifiedDate = (tempLM == null) ?
                                0 : _lastModifiedDateFormat.parse(tempLM).getTime();
                        // tf is still null when no part file existed or opening it failed.
                        if(tf == null)
                            tf = new RandomAccessFile(tempFile, "rw");
                        tf.setLength(totalSize + 16);
                        // the last 16 bytes hold the last modified date and the downloaded size
                        tf.seek(totalSize);
                        tf.writeLong(lastModifiedDate);
                        tf.seek(0);
                        downloadedSize = 0;
                    } else {
                        // a partial response only carries the length of the remaining bytes
                        totalSize += downloadedSize;
                        // Example: a 1,000,000-byte file with 262,144 bytes stored gets a 206 with
                        // Content-Length 737,856. totalSize becomes 1,000,000 and writing
                        // continues at offset 262,144, with the trailer staying where it was.
                        tf.seek(downloadedSize);
                    }

                    InputStream in = new BufferedInputStream(conn.getInputStream(), 8192);

                    // Read data
                    byte b[] = new byte[8192];
                    int byteCount;
                    // The loop ends at end of stream, on cancel or on pause. The conditions are
                    // checked before each read, so a cancel lets at most the chunk already read be
                    // written.
                    while (!callbacks.isCancelled() && !this.isPaused() &&
                            (byteCount = in.read(b)) != -1) {
                        tf.write(b, 0, byteCount);
                        downloadedSize += byteCount;

                        callbacks.OnProgress(totalSize, downloadedSize);

                        // store the downloaded size every 64 KB so the download can be resumed
                        if ((downloadedSize & 0xFFFF) == 0) {
                            // The count is saved only when the running total is an exact multiple
                            // of 65,536, as after eight full 8192-byte reads, and the pointer then
                            // returns to the data end. A resume starts from the last saved count
                            // and rewrites anything after it.
                            tf.seek(totalSize + 8);
                            tf.writeLong(downloadedSize);
                            tf.seek(downloadedSize);
                        }
                    }
                    in.close();
                    // Only a complete file loses its trailer and is renamed to the target name. A
                    // paused or otherwise stopped download keeps its part file and trailer for a
                    // later resume, while a cancelled one has its part file deleted.
                    if (downloadedSize == totalSize) {
                        tf.setLength(totalSize);
                        tf.close();
                        new File(tempFile).renameTo(new File(targetPath));
                    } else if (callbacks.isCancelled()) {
                        if (partFile.exists()) {
                            partFile.delete();
                            Log.i(TAG, "Cancelled download: deleted partial file " + tempFile);
                        }
                        if (tf != null) {
                            try {
                                tf.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Error closing file on cancel", e);
                            }
                        }
                    }
                } finally {
                    // The connection is released on every path. The exceptions below are only
                    // logged, so one failed file does not stop the rest of the batch.
                    conn.disconnect();
                }
            }
            catch(MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            }
            catch(java.text.ParseException e) {
                Log.e(TAG, "ParseException: " + e.getMessage());
            }
            catch(IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage());
            }
            catch(Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Fetches a lesson's web page, keeps the first element with id content, wraps it in the shared
     * header and footer, restyles known tags and writes the result to targetPath. Progress is
     * reported while the in-memory bytes are copied to disk, not while the page downloads.
     */
    private class TextFileDownloader extends FileDownloader {
        @Override
        public void DownloadFile(String fileUrl, String targetPath, IDownloadCallbacks callbacks) {
            try {
                String url = getString(R.string.eshia_root) + fileUrl;
                Log.i(TAG, "Downloading " + url + " as text");
                Document doc = Jsoup.connect(url)
                        .timeout(10000)
                        .get();

                if(doc == null) Log.e(TAG, "No document!");
                // get(0) throws IndexOutOfBoundsException when the page has no such div. That is
                // not an IOException, so it reaches DownloadFileAsync's catch, which shows the
                // message in the dialog title and ends the batch.
                Element content = doc.select("div[id=content]").get(0);
                if(content == null) Log.e(TAG, "No content!");
                // The replacements below match the server's exact tag text, such as a span with
                // class Titr and nothing else, so a tag with other attributes or spacing keeps its
                // original form. Matched tags get inline colors and the bundled font so the saved
                // page is styled offline.
                String html = DownloadList._HTML_Header + content.outerHtml() + DownloadList._HTML_Footer;
                if(html == null) Log.e(TAG, "No content HTML!");

                // removes the <span class="backtoleslist"> link back to the lesson list
                html = html.replaceAll("<\\s*span[^>]*class=\"backtoleslist\"[^>]*>([\\s\\S]*?)<\\s*\\/\\s*span\\s*>", "");
                // <div id="content">
                html = html.replaceAll("<div id=\"content\">",
                        "<div id=\"content\"  style=\"text-align:justify; font-family: eshiatrad;  font-weight:600;  font-size: medium;\">");
                // <div>:
                html = html.replaceAll("<div>", "<div dir=\"rtl\" style=\"text-align:justify; font-family: eshiatrad;  font-weight:600;  font-size: medium;\">");
                // <div class="course-header">
                html = html.replaceAll("<div class=\"course-header\">", "<div class=\"course-header\" style=\"color:#586d7f; font-family: eshiatrad;  font-weight:600;  font-size: medium;   direction:rtl; text-align:center\">");
                // <span class="Titr">
                html = html.replaceAll("<span class=\"Titr\">", "<span class=\"Titr\" style=\"color:#0066ff; font-family: eshiatrad;  font-weight:600;  font-size: medium;   direction:rtl; text-align:justify\">");
                // <span class="Mabna">
                html = html.replaceAll("<span class=\"Mabna\">", "<span class=\"Mabna\"   style=\"color:#0066ff; font-family: eshiatrad;  font-weight:600;  font-size: medium;   direction:rtl; text-align:justify\">");
                // <h1 class="LessonTitle">
                html = html.replaceAll("<h1 class=\"LessonTitle\">", "<span  dir=\"rtl\" style=\"color:#000000;text-align:center;font-weight:bold;\">");

                // <span class="Ravayat">
                html = html.replaceAll("<span class=\"Ravayat\">", "<span  dir=\"rtl\" style=\"color:#008000;  font-size: medium;   direction:rtl; text-align:justify\">");

                // <span class="Imam">
                html = html.replaceAll("<span class=\"Imam\">", "<span  dir=\"rtl\" style=\"color:#985b49;   font-size: medium;   direction:rtl; text-align:justify\">");

                // <span class="Reserve">
                html = html.replaceAll("<span class=\"Reserve\">", "<span  dir=\"rtl\" style=\"color:#00ff00;  font-size: medium;   direction:rtl; text-align:justify\">");

                // <span class="Ostad">
                html = html.replaceAll("<span class=\"Ostad\">", "<span  dir=\"rtl\" style=\"color:#000;Background-color:Yellow; font-family: eshiatrad;  font-weight:600;  font-size: medium;   direction:rtl; text-align:center\">");

                // <span class="Sayer">
                html = html.replaceAll("<span class=\"Sayer\">", "<span  dir=\"rtl\" style=\"color:#000080;text-align:center\">");

                // <span style="background-color:yellow">
                html = html.replaceAll("<span style=\"background-color:yellow\">", "<span  dir=\"rtl\" style=\"color:#000;background-color:Yellow;text-align:center\">");

                Log.i(TAG, "Content updated, writing it to file");

                // getBytes uses the platform default charset, which is UTF-8 on Android.
                byte htmlBytes[] = html.getBytes();
                int totalSize = htmlBytes.length;
                InputStream in = new ByteArrayInputStream(htmlBytes);

                File targetFile = new File(targetPath);
                targetFile.getParentFile().mkdirs();

                // The target is written directly under its final name, so a cancel can leave a
                // partial file, which is removed below.
                FileOutputStream fos = new FileOutputStream(targetPath);
                byte[] b = new byte[8192];
                int byteCount;
                int downloadedSize = 0;
                // Copies 8192 bytes at a time, checking for cancel before each chunk and reporting
                // progress after each one.
                while(!callbacks.isCancelled()) {
                    if ((byteCount = in.read(b)) == -1) break;
                    fos.write(b, 0, byteCount);
                    downloadedSize += byteCount;
                    callbacks.OnProgress(totalSize, downloadedSize);
                }
                fos.flush();
                fos.close();
                // Check if cancelled after loop
                if (callbacks.isCancelled()) {
                    File file = new File(targetPath);
                    if (file.exists() && file.length() < totalSize) {
                        file.delete();
                        Log.i(TAG, "Cancelled text download: deleted incomplete file " + targetPath);
                    }
                }
            } catch (IOException ex) {
                // An I/O error ends this file quietly, and DownloadFileAsync goes on to the next
                // file.
                return;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {

        // Returning false leaves touches unconsumed by the activity.
        return false;
    }

    /**
     * Downloads the given DownloadInfo items in order and serves as the callback for each
     * downloader, showing a cancelable progress dialog whose title names the current lesson and
     * course. Percent progress flows from OnProgress through publishProgress to onProgressUpdate.
     */
    private class DownloadFileAsync extends AsyncTask<DownloadInfo, String, String> implements IDownloadCallbacks {
        IFileDownloader _downloader;
        private DownloadInfo[] _downloads;
        /**
         * Read when the task object is created, on the UI thread.
         */
        String lang = PersianCheck.getLangApp();
        ProgressDialog _dialog;
        TextView _title;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Resources r = getResources();

            _dialog = new ProgressDialog(DownloadList.this);
            _title = new TextView(DownloadList.this);
            _title.setText("");
            _title.setTextSize(20);
            _title.setGravity(Gravity.RIGHT);
            _title.setPadding(0, 7, 10, 0);
            _dialog.setCustomTitle(_title);
            _dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            // Back presses and outside taps can't dismiss the dialog; only its Cancel button stops
            // the task.
            _dialog.setCancelable(false);

            if(lang.equals("fa"))
                _dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                        PersianReshape.reshape(r.getString(R.string.cancel)),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // User clicked Cancel button
                                if (DownloadFileAsync.this.getStatus() == Status.RUNNING) {
                                    DownloadFileAsync.this.cancel(true);
                                }
                            }
                        });
            else
                _dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                        r.getString(R.string.cancel_ar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // User clicked Cancel button
                                if (DownloadFileAsync.this.getStatus() == Status.RUNNING) {
                                    DownloadFileAsync.this.cancel(true);
                                }
                            }
                        });
            _dialog.show();
        }

        @Override
        protected String doInBackground(DownloadInfo... files) {
            // Kept so cleanupIncompleteDownloads knows which files belong to this batch.
            _downloads = files;

            // Without mounted external storage nothing is fetched: null is returned and the toast
            // is posted to the UI thread.
            String storageState = Environment.getExternalStorageState();
            if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        makeToast(R.string.no_sdcard).show();
                    }
                });
                Log.e(TAG, "no SD-card");
                return null;
            }
            if(files.length == 0) {
                return "0";
            }
            Resources resources = getResources();

            try
            {
                // Files are fetched one after another. A cancel is seen here between files and
                // inside the downloaders between chunks.
                for(int index = 0; index < files.length; index++) {
                    if(isCancelled()) break;

                    DownloadInfo info = files[index];
                    final String title;

                    // The dialog title is the download message followed by the lesson title and
                    // the course's topic, subject, teacher and year, one per line.
                    if (lang.equals("fa")) {
                        title = resources.getString(R.string.download_msg) + " " +
                                info.Course.getTitle() + "\n" + _selectedCourse.getTopic() +
                                "\n" + _selectedCourse.getSubject() + "\n" + _selectedCourse.getTeacher() + "\n" + _selectedCourse.getYear()+"\n";
                    }
                    else{
                        title = resources.getString(R.string.download_msg_ar) + " " +
                                info.Course.getTitle() + "\n" + _selectedCourse.getTopic() +
                                "\n" + _selectedCourse.getSubject() + "\n" + _selectedCourse.getTeacher() + "\n" + _selectedCourse.getYear()+"\n";
                    }
                    // Views may only be changed on the UI thread, so the title update is posted
                    // there. Arabic uses a bundled font and Persian is reshaped.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            _title.setText(title);
                            if (!lang.equals("fa")) {
                                Typeface font = Typeface.createFromAsset(getAssets(), "font/tradbdo.ttf");
                                _title.setTypeface(font);
                            }
                            else {
                                PersianReshape.setPersian(DownloadList.this, _title, _persianState, getString(R.string.PersianFont));
                            }
                            _dialog.setCustomTitle(_title);
                        }
                    });
                    Log.i(TAG, "Downloading " + info.ToDownload);
                    // The downloader is chosen by the target path of each file.
                    if(info.TargetPath.contains("/voice/"))
                        _downloader = new VoiceFileDownloader();
                    else
                        _downloader = new TextFileDownloader();
                    // The task passes itself as the callbacks, so the downloader's cancel checks
                    // follow this task's state.
                    _downloader.DownloadFile(info.ToDownload, info.TargetPath, this);
                }
            }
		    catch (final Exception ex) {
                // An exception that escapes a downloader ends the whole batch, and its message
                // replaces the dialog title until the dialog is dismissed.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        _title.setText(ex.getMessage());
                    }
                });
            }
            return "0";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] is the percent string built in OnProgress.
            _dialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onCancelled() {
            // AsyncTask does not call onPostExecute after a cancel, so it is called here by hand
            // to dismiss the dialog and refresh the lists once unfinished files are deleted.
            cleanupIncompleteDownloads();
            onPostExecute(null);  // This will handle UI updates
        }

        /**
         * For each file in the batch, removes a leftover voice .part file, or failing that a
         * target file judged incomplete. A file of 1000 bytes or less counts as incomplete even if
         * it finished. Files not yet started exist in neither form and are left alone.
         */
        private void cleanupIncompleteDownloads() {
            if (_downloads == null) return;
            for (DownloadInfo info : _downloads) {
                File partFile = new File(info.TargetPath + ".part");
                File targetFile = new File(info.TargetPath);
                if (partFile.exists()) {
                    // Partial voice download - delete it
                    partFile.delete();
                    Log.i(TAG, "Cancelled: deleted part file " + partFile.getAbsolutePath());
                } else if (targetFile.exists() && !isDownloadComplete(targetFile, info)) {
                    // Partial text download - delete incomplete file
                    targetFile.delete();
                    Log.i(TAG, "Cancelled: deleted incomplete file " + targetFile.getAbsolutePath());
                }
            }
        }

        private boolean isDownloadComplete(File file, DownloadInfo info) {
            // Treats files larger than 1000 bytes as complete
            return file.length() > 1000;
        }

        @Override
        protected void onPostExecute(String result) {
            // The adapters are rebuilt so the rows reflect the new download state, and each list
            // is put back at the first row that was visible before the rebuild.
            _dialog.dismiss();
            // Preserve scroll position for audio_list
            ListView audioListView = findViewById(R.id.audio_list);
            int audioScrollPosition = audioListView.getFirstVisiblePosition();
            PlayerArrayAdapter audioAdapter = new PlayerArrayAdapter(DownloadList.this, R.layout.list_item2, _courses);
            audioListView.setAdapter(audioAdapter);
            audioListView.setSelection(audioScrollPosition);

            // Preserve scroll position for text_list
            ListView textListView = findViewById(R.id.text_list);
            int textScrollPosition = textListView.getFirstVisiblePosition();
            TextPlayerArrayAdapter textAdapter = new TextPlayerArrayAdapter(DownloadList.this, R.layout.list_item2, _courses);
            textListView.setAdapter(textAdapter);
            textListView.setSelection(textScrollPosition);

            // Clears the activity's task reference when this task ends.
            _asyncDownload = null;
        }

        @Override
        public void OnProgress(long totalSize, long downloadedAmount) {
            if(isCancelled()) return;
            // Percent of the total: 750,000 of 3,000,000 bytes gives 25. The division is done in
            // double and then truncated to int.
            publishProgress((int)(downloadedAmount * 100 / (double)totalSize) + "");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_layout);
        // SharedPreferences جداگانه برای موقعیت اسکرول
        scrollPrefs = getSharedPreferences("ListScrollPrefs", Context.MODE_PRIVATE);
        backBtn = findViewById(R.id.back);
        headerFrame = findViewById(R.id.heder);
        headerLogo = findViewById(R.id.hed);
        refreshbtn = findViewById(R.id.refresh);
        trefreshbtn = findViewById(R.id.trefresh);
        mrefreshbtn = findViewById(R.id.mrefresh);

        // The three refresh buttons, and the update button further down, each start a new
        // UpdateTask that reads the whole course page again.
        refreshbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new UpdateTask().execute("");

            }
        });
        trefreshbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new UpdateTask().execute("");

            }
        });
        mrefreshbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new UpdateTask().execute("");

            }
        });
        setHeaderLogo();
        setupBackButton();
        // Read before any text below is reshaped; setHeaderLogo above does not use it.
        _persianState = new SettingManager(DownloadList.this).getPersianState();
        Intent intent = getIntent();
        // The course is picked by position among CourseList's selected years. An intent without
        // index gives -1, and get(-1) throws.
        int index = intent.getIntExtra("index", -1);
        _selectedCourse = new CourseList(this).getSelectedYears().get(index);

        final TextView topicText = findViewById(R.id.tv_topic_item);
        final TextView teacherText = findViewById(R.id.tv_teacher_item);
        final TextView subjectText = findViewById(R.id.tv_subject_item);
        final TextView yearText = findViewById(R.id.tv_year_item);
        final ImageView teacherImage = findViewById(R.id.main_list_item_image);


        topicText.setText(_selectedCourse.getTopic());
        teacherText.setText("استاد: " + _selectedCourse.getTeacher());
        subjectText.setText("موضوع: " + _selectedCourse.getLesson());
        yearText.setText("سال: " + _selectedCourse.getYear());
        final String lang = PersianCheck.getLangApp();
        if (lang.equals("fa")) {
            Typeface font = Typeface.createFromAsset(getAssets(), "font/eshiatrad.ttf");
            topicText.setTypeface(font);
            teacherText.setTypeface(font);
            subjectText.setTypeface(font);
            yearText.setTypeface(font);

        } else {
            Typeface font = Typeface.createFromAsset(getAssets(), "font/tradbdo.ttf");
            topicText.setTypeface(font);
            teacherText.setTypeface(font);
            subjectText.setTypeface(font);
            yearText.setTypeface(font);
        }
        // The teacher image is the drawable named after the course's English teacher name.
        // getIdentifier returns 0 when no such drawable exists, and the empty drawable is used
        // instead.
        int resId = getResources().getIdentifier(_selectedCourse.getEnglishTeacher(),
                "drawable", getPackageName());
        if (resId == 0) resId = R.drawable.empty;
        teacherImage.setImageDrawable(ContextCompat.getDrawable(this, resId));
        // Lessons are loaded after the header views are filled. onResume loads them again right
        // after onCreate.
        _load_from_db();
        final TextView title_tv = findViewById(R.id.title);

        title_tv.setText(_selectedCourse.getTopic() + "\n" + _selectedCourse.getSubject() + "\n" + _selectedCourse.getTeacher());
        PersianReshape.setPersian(this, title_tv, _persianState, getString(R.string.PersianFont));

        final ImageView UpdateButton = findViewById(R.id.update);
		// Only the Persian layout gets the title background.
		if (lang.equals("fa")) {
			UpdateButton.setImageDrawable(getResources().getDrawable(R.drawable.download_btn_selector));
			title_tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_top));

		} else {
			UpdateButton.setImageDrawable(getResources().getDrawable(R.drawable.download_btn_selector_ar));
		}
        UpdateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new UpdateTask().execute("");
            }
		});
        final ImageView textTab = findViewById(R.id.imageView_text);
        final ImageView voiceTab = findViewById(R.id.imageView_voice);
		if (lang.equals("fa")) {
			textTab.setImageDrawable(getResources().getDrawable(R.drawable.title_text));
		} else {
			textTab.setImageDrawable(getResources().getDrawable(R.drawable.title_text_ar));
		}

        final ImageView btnText = findViewById(R.id.imageView_text);
        final ImageView btnVoice = findViewById(R.id.imageView_voice);
        // These images and overlays start the tabs in the same state the voice tab click sets for
        // Persian.
        btnText.setImageResource(R.drawable.title_textn);
        btnVoice.setImageResource(R.drawable.title_voice);
        ImageView allText = findViewById(R.id.imageView_text);
        ImageView allVoice = findViewById(R.id.imageView_voice);
        allText.setBackgroundResource(R.drawable.overlay_clear);
        allVoice.setBackgroundResource(R.drawable.overlay_foggy);
        if (findViewById(R.id.imageView_text) != null) {
            // Shows the text list and hides the audio list, then swaps the tab images and overlays
            // to mark the text tab.
            allText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    findViewById(R.id.text_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.audio_list).setVisibility(View.GONE);
                    if (lang.equals("fa")) {
                        btnText.setImageResource(R.drawable.title_text);
                        btnVoice.setImageResource(R.drawable.title_voicen);
                        allText.setBackgroundResource(R.drawable.overlay_foggy);
                        allVoice.setBackgroundResource(R.drawable.overlay_clear);
                    } else {
                        btnText.setImageResource(R.drawable.title_text_ar);
                        btnVoice.setImageResource(R.drawable.title_voice_arn);
                        allText.setBackgroundResource(R.drawable.overlay_foggy);
                        allVoice.setBackgroundResource(R.drawable.overlay_clear);
                    }
                }

            });
            ImageView logo = headerFrame.findViewById(R.id.hed);

            if (lang.equals("fa")) {
                voiceTab.setImageDrawable(getResources().getDrawable(R.drawable.title_voice));
            } else {
                voiceTab.setImageDrawable(getResources().getDrawable(R.drawable.title_voice_ar));
            }
			// Mirror of the text tab handler: it shows the audio list, hides the text list and
			// marks the voice tab.
			voiceTab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    findViewById(R.id.audio_list).setVisibility(View.VISIBLE);
                    findViewById(R.id.text_list).setVisibility(View.GONE);
                    if (lang.equals("fa")) {
                        btnText.setImageResource(R.drawable.title_textn);
                        btnVoice.setImageResource(R.drawable.title_voice);
                        allText.setBackgroundResource(R.drawable.overlay_clear);
                        allVoice.setBackgroundResource(R.drawable.overlay_foggy);
                    } else {
                        btnText.setImageResource(R.drawable.title_text_arn);
                        btnVoice.setImageResource(R.drawable.title_voice_ar);
                        allText.setBackgroundResource(R.drawable.overlay_clear);
                        allVoice.setBackgroundResource(R.drawable.overlay_foggy);
                    }

                }

            });
        }
        Button download_alltxt = findViewById(R.id.download_alltxt);
        Button download_allmp3 = findViewById(R.id.download_allmp3);

        // دانلود همه متن‌ها
        if (download_alltxt != null) {
            download_alltxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Queues every lesson with text not yet downloaded as one batch; when there is
                    // none, only a toast is shown.
                    List<DownloadInfo> textDownloads = new ArrayList<>();
                    for (CourseData c : _courses) {
                        if (c.has_text() && !c.is_text_downloaded()) {
                            textDownloads.add(new DownloadInfo(c, c.getTextLink(), c.getTextFile()));
                        }
                    }
                    if (!textDownloads.isEmpty()) {
                        DownloadInfo[] downloadArray = textDownloads.toArray(new DownloadInfo[0]);
                        _asyncDownload = new DownloadFileAsync().execute(downloadArray);
                        Toast.makeText(DownloadList.this, lang.equals("fa") ? "دانلود همه متن‌ها شروع شد..." : "بدأ تحميل جميع النصوص...", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DownloadList.this, lang.equals("fa") ? "همه متن‌ها دانلود شده!" : "جميع النصوص محملة بالفعل!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // دانلود همه صداها و متن‌ها
        if (download_allmp3 != null) {
            download_allmp3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds one batch that holds, for each lesson, the voice file and then the
                    // text file, each only if it exists and is not yet downloaded.
                    List<DownloadInfo> downloads = new ArrayList<>();
                    for (CourseData c : _courses) {
                        if (c.has_voice() && !c.is_voice_downloaded()) {
                            downloads.add(new DownloadInfo(c, c.getVoiceLink(), c.getVoiceFile()));
                        }
                        if (c.has_text() && !c.is_text_downloaded()) {
                            downloads.add(new DownloadInfo(c, c.getTextLink(), c.getTextFile()));
                        }
                    }
                    if (!downloads.isEmpty()) {
                        DownloadInfo[] downloadArray = downloads.toArray(new DownloadInfo[0]);
                        _asyncDownload = new DownloadFileAsync().execute(downloadArray);
                        Toast.makeText(DownloadList.this, lang.equals("fa") ? "دانلود همه صداها و متن‌ها شروع شد..." : "بدأ تحميل جميع الأصوات والنصوص...", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DownloadList.this, lang.equals("fa") ? "همه محتواها دانلود شده!" : "جميع المحتويات محملة بالفعل!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        final ListView listView = findViewById(R.id.audio_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is saved before any check, so even a click on a lesson without
                // voice is remembered.
                saveLastPosition("audio", position);

                // Positions index _courses directly, because the audio adapter is built over that
                // list.
                CourseData course = _courses.get(position);
                if (course == null || !course.has_voice()) {
                    return;
                }
                if (!course.is_voice_downloaded()) {
                    // A missing voice file is fetched, and when the text is missing too it is
                    // started first. These are two separate tasks with their own dialogs, run one
                    // after the other by AsyncTask's default serial executor.
                    if (course.has_text() && !course.is_text_downloaded()) {
                        _asyncDownload = new DownloadFileAsync().execute(
                                new DownloadInfo(course, course.getTextLink(), course.getTextFile()));
						String lang = PersianCheck.getLangApp();
						Toast.makeText(DownloadList.this, lang.equals("fa") ? "دانلود متن هم شروع شد..." : "بدأ تحميل النص أيضاً...", Toast.LENGTH_SHORT).show();
                        Log.d(TAG, "Downloading text along with voice for: " + course.getTitle());
					}else if (course.has_text() && course.is_text_downloaded()) {
                        Log.d(TAG, "Text already downloaded for: " + course.getTitle());
						} else {
                        Log.d(TAG, "No text available for: " + course.getTitle());
					}

					_asyncDownload = new DownloadFileAsync().execute(
							new DownloadInfo(course, course.getVoiceLink(), course.getVoiceFile()));
                }
                else {
                    // With the voice present, the visit is recorded, the adapter is set again so
                    // the rows redraw, and the Text activity opens with the voice file.
                    try {
                        course.setVoiceVisited();
                        course.getVoiceVisited();
                    } catch (IOException e) {
                        Log.e("VisitedError", "خطا در ثبت بازدید", e);
                    }
                    listView.setAdapter(listView.getAdapter());
                    Intent textIntent = new Intent(DownloadList.this, Text.class);
                    textIntent.putExtra("voice", course.getVoiceFile());
                    // The text path is passed whenever the lesson has text, even when its download
                    // was only just started here.
                    if(course.has_text()) {
                        if (course.has_text()) {
                            if (!course.is_text_downloaded()) {
                                _asyncDownload = new DownloadFileAsync().execute(
                                        new DownloadInfo(course, course.getTextLink(), course.getTextFile()));
                                String lang = PersianCheck.getLangApp();
                                Toast.makeText(DownloadList.this, lang.equals("fa") ? "دانلود متن هم شروع شد..." : "بدأ تحميل النص أيضاً...", Toast.LENGTH_SHORT).show();
                                Log.d(TAG, "Downloading text along with voice for: " + course.getTitle());
                            } else {
                                Log.d(TAG, "Text already downloaded for: " + course.getTitle());
                            }
                        } else {
                            Log.d(TAG, "No text available for: " + course.getTitle());
                        }
                        textIntent.putExtra("text", course.getTextFile());

                    }
                    // The visited dates are passed as empty strings rather than null.
                    String vVisited = course.VoiceVisitedDate != null ? course.VoiceVisitedDate : "";
                    String tVisited = course.TextVisitedDate != null ? course.TextVisitedDate : "";
                    textIntent.putExtra("voiceVisitedDate", vVisited);
                    textIntent.putExtra("textVisitedDate", tVisited);
                    textIntent.putExtra("mode", "voice_with_optional_text");
                    startActivity(textIntent);

                }
            }
        });


           final ListView textlistView = findViewById(R.id.text_list);
        TextPlayerArrayAdapter adapter = new TextPlayerArrayAdapter(DownloadList.this, R.layout.list_item2, _courses);
        textlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Text rows also map by position into _courses.
                CourseData course = _courses.get(position);
                saveLastPosition("text", position);

                if(!course.has_text()) {
                    return;
                }
                // A downloaded text opens in Text and is then marked visited. Otherwise the click
                // only starts its download, and a later click opens it.
                if(course.is_text_downloaded()) {
                    File txtFile = new File(course.getTextFile());
                    Intent textIntent = new Intent(DownloadList.this, Text.class);
                    textIntent.putExtra("text", course.getTextFile());


                    startActivity(textIntent);
                    try {
                        course.setTextVisited();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    _asyncDownload = new DownloadFileAsync().execute(new DownloadInfo(course, course.getTextLink(), course.getTextFile()));
                }
            }
        });
    }



    @Override
    protected void onResume() {

        // Reads the lessons again on every return to the activity, so visits and downloads made in
        // the meantime show up; on first start this repeats the read done in onCreate.
        _load_from_db();
        super.onResume();
    }
    @Override
    protected void onStop() {

        super.onStop();
    }
}
