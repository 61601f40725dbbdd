/*
 * Models one lesson of a course and records when its text and voice parts were last opened, using
 * small marker files under the course folder on external storage. The set methods write a two-line
 * marker: the date first, then the time as HH:mm. The get methods read that marker into the public
 * date and hour fields and report whether the marker exists, so call a get method before reading
 * those fields. Text markers sit at a fixed visited.txt inside the text link's folder, and voice
 * markers sit beside the audio file with its extension swapped for .txt. The has_ and is_ methods
 * test the same storage paths for downloaded content.
 */
package ir.valvitra.lib;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CourseData {
    /**
     * Filled only by getVoiceVisited, which first resets both voice fields to empty strings.
     */
    public String VoiceVisitedDate;
    public String VoiceVisitedHour;
    /**
     * Filled only by getTextVisited, which does not reset them first, so they stay null until a
     * marker with content is read and keep earlier values otherwise.
     */
    public String TextVisitedDate;
    public String TextVisitedHour;
    private final static String TAG = "CourseData";
    private String _subject;
    private String _title;
    private String _textLink;
    private String _voiceLink;
    private String lessonDate;
    private boolean visited = false;
    /**
     * Read once when the object is built. "fa" makes written dates use getIranianDate and any
     * other value uses getJulianDate, so a later language change does not reach existing
     * instances.
     */
    String lang = PersianCheck.getLangApp();

    public CourseData(String subject, String title, String textLink, String voiceLink) {
        _subject = subject;
        // An absent or empty title becomes "-", so getTitle never returns null or an empty string.
        if (title == null || title.isEmpty())
            _title = "-";
        else
            _title = title;
        _textLink = textLink;
        _voiceLink = voiceLink;
        // The four-argument form starts with an empty date rather than null.
        lessonDate = "";
    }

    public CourseData(String subject, String title, String textLink, String voiceLink, String lessonDate) {
        _subject = subject;
        if (title == null || title.isEmpty())
            _title = "-";
        else
            _title = title;
        _textLink = textLink;
        _voiceLink = voiceLink;
        this.lessonDate = lessonDate;
    }

    public String getLessonDate() {
        // Null can still arrive through the five-argument constructor or the setter, and callers
        // get "" in its place.
        if (lessonDate != null){
            return lessonDate;
        }
        else {
            return "";
        }
    }

    public void setLessonDate(String lessonDate) {
        this.lessonDate = lessonDate;
    }

    public void setTextVisited() throws IOException {
        // The marker path is the storage root, then the course folder, then the text link, then
        // "/visited.txt". For example, link "/c/5" gives .../c/5/visited.txt.
        File txt = new File(Environment.getExternalStorageDirectory().toString() +
                "/www.courses.example" + _textLink + "/visited.txt");
        CalendarTool calendarTool = new CalendarTool();
        // Missing folders are created first. createNewFile does nothing when the marker already
        // exists, and the stream opened next truncates it, so each call replaces the previous
        // visit.
        txt.getParentFile().mkdirs();
        txt.createNewFile();
        FileOutputStream txtFile = new FileOutputStream(txt);
        OutputStreamWriter txtWrite = new OutputStreamWriter(txtFile);

        if (lang.equals("fa")) {
            txtWrite.append(calendarTool.getIranianDate().trim());
        } else {
            txtWrite.append(calendarTool.getJulianDate().trim());
        }
        txtWrite.append("\n");

        // The time uses the device's default time zone and a 24-hour clock, for example 14:05.
        String currentTime = new SimpleDateFormat("HH:mm").format(new Date());
        txtWrite.append(currentTime);

        txtWrite.flush();
        txtWrite.close();

        Log.d(TAG, "setTextVisited: File created at " + txt.getAbsolutePath() +
                ", Date: " + calendarTool.getIranianDate() + ", Time: " + currentTime);
    }

    public void setVoiceVisited() throws IOException {
        // Here the link is a path to the audio file itself, not to a folder.
        File voice = new File(Environment.getExternalStorageDirectory().toString() +
                "/www.courses.example" + _voiceLink);
        String voiceName = getVoiceFileName(voice.getName());
        String mp3 = ".mp3";
        String wma = ".wma";
        String textFile = voice.getAbsolutePath();

        // The .wma test runs first. For "/c/12.mp3" the name is "12", so "12.mp3" is replaced by
        // "12.txt" and the marker becomes .../c/12.txt next to the audio.
        if (textFile.toLowerCase().contains(wma.toLowerCase())) {
            textFile = voice.getAbsolutePath().replace(voiceName + wma, voiceName + ".txt");
        } else if (textFile.toLowerCase().contains(mp3.toLowerCase())) {
            textFile = voice.getAbsolutePath().replace(voiceName + mp3, voiceName + ".txt");
        }

        File txt = new File(textFile);
        FileOutputStream txtFile;
        // Same order as setTextVisited: create the folders, then an empty file, then overwrite it
        // with the date and time.
        txt.getParentFile().mkdirs();

        CalendarTool calendarTool = new CalendarTool();
        txt.createNewFile();
        txtFile = new FileOutputStream(txt);
        OutputStreamWriter txtWrite = new OutputStreamWriter(txtFile);
        if (lang.equals("fa")) {
            txtWrite.append(calendarTool.getIranianDate().trim());
        } else {
            txtWrite.append(calendarTool.getJulianDate().trim());
        }
        txtWrite.append("\n");

        String currentTime = new SimpleDateFormat("HH:mm").format(new Date());
        txtWrite.append(currentTime);

        txtWrite.flush();
        txtWrite.close();

        Log.d(TAG, "setVoiceVisited: File created at " + txt.getAbsolutePath() +
                ", Date: " + calendarTool.getIranianDate() + ", Time: " + currentTime +
                ", VoiceLink: " + _voiceLink);
    }

    public boolean getVoiceVisited() {
        // Reset first so that a missing or unreadable marker leaves both fields empty instead of
        // holding values from an earlier call.
        VoiceVisitedDate = "";
        VoiceVisitedHour = "";
        File voice = new File(Environment.getExternalStorageDirectory().toString() +
                "/www.courses.example" + _voiceLink);
        String voiceName = getVoiceFileName(voice.getName());
        String mp3 = ".mp3";
        String wma = ".wma";
        // The marker path is derived exactly as in setVoiceVisited. The two methods must keep the
        // same rule, or reads will miss what writes produced.
        String textFile = voice.getAbsolutePath();

        if (textFile.toLowerCase().contains(wma.toLowerCase())) {
            textFile = voice.getAbsolutePath().replace(voiceName + wma, voiceName + ".txt");
        } else if (textFile.toLowerCase().contains(mp3.toLowerCase())) {
            textFile = voice.getAbsolutePath().replace(voiceName + mp3, voiceName + ".txt");
        }

        File txt = new File(textFile);
        Log.d(TAG, "getVoiceVisited: Checking txt file at " + txt.getAbsolutePath() + ", exists: " + txt.exists());
        StringBuilder text = new StringBuilder();

        try {
            // A missing marker throws FileNotFoundException here. The catch below logs it, and the
            // method still returns normally.
            BufferedReader br = new BufferedReader(new FileReader(txt));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
            br.close();
            // Trimming before the split drops the newline added after the last line. An empty file
            // gives "", which splits into one empty part, so the date becomes "" and the hour
            // stays "".
            String fullText = text.toString().trim();
            Log.d(TAG, "getVoiceVisited: Full text read: '" + fullText + "'");
            String[] parts = fullText.split("\n");
            Log.d(TAG, "getVoiceVisited: Lines count: " + parts.length +
                    ", Line0: '" + (parts.length > 0 ? parts[0].trim() : "empty") +
                    "', Line1: '" + (parts.length > 1 ? parts[1].trim() : "empty") + "'");
            if (parts.length >= 1) {
                VoiceVisitedDate = parts[0].trim();
            }
            if (parts.length >= 2) {
                VoiceVisitedHour = parts[1].trim();
            }
            Log.d(TAG, "getVoiceVisited: Final Date: '" + VoiceVisitedDate + "', Hour: '" + VoiceVisitedHour + "'");
        } catch (IOException e) {
            Log.e(TAG, "getVoiceVisited: Error reading file: " + e.getMessage());
        }

        // The result depends only on the marker being a regular file, not on whether reading it
        // succeeded or it held two lines.
        boolean result = txt.isFile();
        Log.d(TAG, "getVoiceVisited: Returning exists: " + result + ", Date: " + VoiceVisitedDate + ", Hour: " + VoiceVisitedHour);
        return result;
    }

    public boolean getTextVisited() {
        // Same marker path that setTextVisited writes.
        File txt = new File(Environment.getExternalStorageDirectory().toString() +
                "/www.courses.example" + _textLink + "/visited.txt");
        Log.d(TAG, "getTextVisited: Checking txt file at " + txt.getAbsolutePath() + ", exists: " + txt.exists());
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(txt));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
            br.close();
            String fullText = text.toString().trim();
            Log.d(TAG, "getTextVisited: Full text read: '" + fullText + "'");
            String[] parts = fullText.split("\n");
            Log.d(TAG, "getTextVisited: Lines count: " + parts.length +
                    ", Line0: '" + (parts.length > 0 ? parts[0].trim() : "empty") +
                    "', Line1: '" + (parts.length > 1 ? parts[1].trim() : "empty") + "'");
            if (parts.length >= 1) {
                TextVisitedDate = parts[0].trim();
            }
            if (parts.length >= 2) {
                TextVisitedHour = parts[1].trim();
            }
        } catch (IOException e) {
            Log.e(TAG, "getTextVisited: Error reading file: " + e.getMessage());
        }

        // As with the voice marker, existence alone decides the result.
        boolean result = txt.isFile();
        Log.d(TAG, "getTextVisited: Returning exists: " + result + ", Date: " + TextVisitedDate + ", Hour: " + TextVisitedHour);
        return result;
    }

    /**
     * Returns the name without its extension: "12.mp3" gives "12" and "a b.1.mp3" gives "a b.1".
     * A name with no dot comes back whole.
     */
    public String getVoiceFileName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public String getVoiceFileVisited(String path) {
        // Splits on spaces and slashes and returns the last token, so "a/b c" gives "c". Trailing
        // separators leave no empty tokens, so "a/b/" gives "b".
        String parts[] = path.split("[ /]");
        return parts[parts.length - 1];
    }

    public String getSubject() {
        return _subject;
    }

    public String getTitle() {
        return _title;
    }

    public String getTextLink() {
        return _textLink;
    }

    public String getTextFile() {
        // No separator is added before "default.xml", so link "/c/5/" gives .../c/5/default.xml.
        return Environment.getExternalStorageDirectory().toString() + "/www.courses.example" + _textLink + "default.xml";
    }

    public boolean has_text() {
        // Guards the path builders, since a null link would otherwise be joined into the path as
        // the text "null".
        return _textLink != null && !_textLink.isEmpty();
    }

    public String getVoiceLink() {
        return _voiceLink;
    }

    public String getVoiceFile() {
        return Environment.getExternalStorageDirectory().toString() + "/www.courses.example" + _voiceLink;
    }

    public String getVoicePartFile() {
        // A partial download is recognised by the audio path plus ".part", for example
        // .../c/12.mp3.part.
        return getVoiceFile() + ".part";
    }

    public boolean has_voice() {
        return _voiceLink != null && !_voiceLink.isEmpty();
    }

    /**
     * isFile is false both for a missing path and for a directory.
     */
    public boolean is_voice_downloaded() {
        if (has_voice()) {
            File file = new File(getVoiceFile());
            return file.isFile();
        } else {
            return false;
        }
    }

    public boolean is_voice_partly_downloaded() {
        if (has_voice()) {
            File file = new File(getVoicePartFile());
            return file.isFile();
        } else {
            return false;
        }
    }

    public boolean is_text_downloaded() {
        if (has_text()) {
            File file = new File(getTextFile());
            return file.isFile();
        } else {
            return false;
        }
    }
}
