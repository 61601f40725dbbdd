/*
 * Keeps a course catalogue and each course's lesson list in a local SQLite database, through an
 * SQLiteOpenHelper. The first listing reads courses from the bundled monitoring.xml asset and
 * writes them to the courses table together with a settings flag. Later listings read that table
 * instead of the XML. Each course's lessons live in course_data keyed by course_id, and
 * set_course_data replaces them all at once. The static do_ helpers build a fresh helper for one
 * operation and close it afterwards.
 */
package ir.valvitra.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CourseDatabase extends SQLiteOpenHelper {
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 5;

    private static String TAG = "CourseDatabase";

    /**
     * Used only by _parse_xml to reach the asset manager.
     */
    private Context _context = null;

    public CourseDatabase(Context context) {
        super(context, "eShia2", null, DATABASE_VERSION);
        _context = context;
    }

    /**
     * Made synchronized so opening the database shares the helper's lock with the synchronized
     * list_courses and update_course_selection.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The settings table is a plain key/value store; list_courses uses it only for the
        // XML-parsed flag.
        String CREATE_SETTINGS_TABLE = "CREATE TABLE IF NOT EXISTS settings (id INTEGER PRIMARY KEY,"
                + "key TEXT,"
                + "value TEXT" + ")";
        db.execSQL(CREATE_SETTINGS_TABLE);

        // The column order here does not matter for reads, because list_courses names its columns
        // in the query and reads them by position in that list.
        String CREATE_COURSES_TABLE = "CREATE TABLE IF NOT EXISTS courses (id INTEGER PRIMARY KEY,"
                + "topic TEXT,"
                + "teacher TEXT,"
                + "wiki_teacher TEXT,"
                + "teacher_eng TEXT,"
                + "year TEXT,"
                + "url TEXT,"
                + "selected INTEGER,"
                + "subject TEXT,"
                + "lang TEXT,"
                + "lesson TEXT" + ")";
        db.execSQL(CREATE_COURSES_TABLE);

        // Lessons belong to a course through course_id, which holds the courses.id value assigned
        // while parsing.
        String CREATE_COURSE_DATA_TABLE = "CREATE TABLE IF NOT EXISTS course_data (id INTEGER PRIMARY KEY,"
                + "course_id INTEGER,"
                + "subject TEXT,"
                + "title TEXT,"
                + "textLink TEXT,"
                + "voiceLink TEXT,"
                + "lessonDate TEXT" + ")";
        db.execSQL(CREATE_COURSE_DATA_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Handle incremental upgrades
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE courses ADD COLUMN lesson TEXT");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE course_data ADD COLUMN lessonDate TEXT");
            Log.i(TAG, "Upgraded DB: Added lessonDate column to course_data");
        }

        // Version 1: drop the legacy table and create any missing tables
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS main_list");
            // Safe to call on an existing schema because every CREATE uses IF NOT EXISTS.
            onCreate(db);
        }
    }

    /**
     * Builds CourseInfo objects from the asset XML. Any exception is logged, and the courses
     * collected so far are returned, possibly none.
     */
    private List<CourseInfo> _parse_xml() {
        ArrayList<CourseInfo> res = new ArrayList<>();

        Log.i(TAG, "parsing XML");

        AssetManager assetManager = _context.getAssets();
        InputStream updateXML = null;
        try {
            updateXML = assetManager.open("monitoring.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document updateDoc = db.parse(new InputSource(updateXML));
            Element rootElement = updateDoc.getDocumentElement();

            Element updateListsNode = (Element) rootElement.
                    getElementsByTagName("update-lists").
                    item(0);

            // The path attribute of the first update-lists element is the base that each list's
            // relative path is merged onto.
            Path pathURL = new Path(updateListsNode.getAttribute("path"));

            NodeList lists = updateListsNode.getElementsByTagName("list");

            // Ids are assigned only to lists that are kept. With lists A (hidden), B and C, B gets
            // id 1 and C gets id 2, so ids stay dense.
            long idx = 0;

            for (int i = 0; i < lists.getLength(); ++i) {
                Element list = (Element) lists.item(i);

                String hide = list.getAttribute("hide");
                // Only the exact value "1" hides a list; a missing attribute or any other value
                // keeps it.
                if ((hide != null) && hide.equals("1"))
                    continue;

                String topic = list.getAttribute("topic");
                String lang = list.getAttribute("lang");
                String lesson = list.getAttribute("lesson");
                String teacher = list.getAttribute("teacher");
                String wiki_teacher = list.getAttribute("wiki-teacher");
                String year = list.getAttribute("year");
                Path relPath = new Path(list.getAttribute("path"));
                Path absPath = pathURL.merge(relPath);
                // The English teacher name is the leaf three levels above the merged path,
                // lowercased.
                String teacher_eng = absPath.getParent().
                        getParent().
                        getParent().
                        getLeaf().
                        toLowerCase();
                // Keeps everything after the first 23 characters of the merged path string and
                // puts a fixed https host in front of it.
                String url = "https://www.eshia.ir/" + absPath.toString().substring(23);

                Log.i(TAG, "New course: " + topic + ", " + teacher + " [" + teacher_eng + "], " + year + " [" + url + "]");

                // Every parsed course starts unselected, with an empty subject.
                res.add(new CourseInfo(++idx, topic, teacher, wiki_teacher, teacher_eng, year, url, false, "", lang, lesson));
            }

            Log.i(TAG, "XML parsing done");
        } catch (Exception ex) {
            Log.e(TAG, "Error parsing XML", ex);
        } finally {
            try {
                if (updateXML != null) updateXML.close();
            } catch (Exception ex) {
                Log.e(TAG, "Error closing XML", ex);
            }
        }

        return res;
    }

    /**
     * Returns the stored courses when the XML-parsed flag is "1". Otherwise it parses the XML,
     * stores the result, and returns that parsed list.
     */
    public synchronized List<CourseInfo> list_courses() {
        List<CourseInfo> res = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        try {
            // check if the XML has already been parsed
            boolean parsed = false;
            Cursor settingsCursor = db.query("settings",
                    new String[]{"value"},
                    "key=?",
                    new String[]{"XML-parsed"},
                    null,
                    null,
                    null);
            try {
                // Only the first settings row with this key is read; with no row, parsed stays
                // false.
                if (settingsCursor.moveToFirst())
                    parsed = settingsCursor.getString(0).equals("1");
            } finally {
                settingsCursor.close();
            }

            if (parsed) {
                Cursor coursesCursor = db.query("courses",
                        new String[]{"id", "topic", "teacher", "wiki_teacher", "teacher_eng", "year", "url", "selected", "subject", "lang", "lesson"},
                        null,
                        null,
                        null,
                        null,
                        null);
                try {
                    if (coursesCursor.moveToFirst())
                        do {
                            // Column 8 (subject) is queried but not used; an empty subject is
                            // always passed, matching what parsing produces.
                            res.add(new CourseInfo(coursesCursor.getLong(0),
                                    coursesCursor.getString(1),
                                    coursesCursor.getString(2),
                                    coursesCursor.getString(3),
                                    coursesCursor.getString(4),
                                    coursesCursor.getString(5),
                                    coursesCursor.getString(6),
                                    coursesCursor.getInt(7) != 0,
                                    "",
                                    coursesCursor.getString(9),
                                    coursesCursor.getString(10)));
                        } while (coursesCursor.moveToNext());
                } finally {
                    coursesCursor.close();
                }
            } else {
                // extract from the XML and store in the database
                res = _parse_xml();
                // Writes go through a separate writable handle, closed in its own finally block
                // before the outer readable handle.
                SQLiteDatabase dbWrite = getWritableDatabase();
                try {
                    dbWrite.beginTransaction();
                    try {
                        for (CourseInfo ci : res) {
                            ContentValues courseData = new ContentValues();
                            // The parsed idx is stored as the primary key, so course_data rows
                            // keep pointing at the same course after the catalogue has been
                            // stored.
                            courseData.put("id", ci.getId());
                            courseData.put("topic", ci.getTopic());
                            courseData.put("lang", ci.getLang());
                            courseData.put("subject", "");
                            courseData.put("teacher", ci.getTeacher());
                            courseData.put("wiki_teacher", ci.getWikiTeacher());
                            courseData.put("teacher_eng", ci.getEnglishTeacher());
                            courseData.put("year", ci.getYear());
                            courseData.put("url", ci.getURL());
                            courseData.put("selected", 0);
                            courseData.put("lesson", ci.getLesson());
                            dbWrite.insert("courses", null, courseData);
                        }

                        // indicate that the database is ready
                        ContentValues settingsData = new ContentValues();
                        // Inserted in the same transaction as the course rows, so the flag and the
                        // rows commit together or not at all. A failed insert leaves the flag
                        // unset, and the XML is parsed again on the next call.
                        settingsData.put("key", "XML-parsed");
                        settingsData.put("value", "1");
                        dbWrite.insert("settings", null, settingsData);
                        dbWrite.setTransactionSuccessful();
                    } finally {
                        dbWrite.endTransaction();
                    }
                } finally {
                    dbWrite.close();
                }
            }
        } finally {
            db.close();
        }

        return res;
    }

    /**
     * Opens a new helper just for this call and always closes it, even when list_courses throws.
     */
    public static List<CourseInfo> do_list_courses(Context context) {
        CourseDatabase db = new CourseDatabase(context);

        try {
            return db.list_courses();
        } finally {
            db.close();
        }
    }

    /**
     * Does nothing when the stored flag on ci already matches, so unchanged selections cost no
     * database write.
     */
    public synchronized void update_course_selection(CourseInfo ci, boolean selected) {
        if (ci._selected == selected)
            return;

        SQLiteDatabase dbWrite = getWritableDatabase();
        try {
            ContentValues upd = new ContentValues();
            upd.put("selected", selected ? 1 : 0);
            long id = ci.getId();
            dbWrite.update("courses", upd, "id=" + id, null);
            // The in-memory flag is updated only after update returns without throwing, keeping ci
            // consistent with the row.
            ci._selected = selected;
        } finally {
            dbWrite.close();
        }
    }

    public static void do_update_course_selection(Context context, CourseInfo ci, boolean selected) {
        CourseDatabase db = new CourseDatabase(context);

        try {
            db.update_course_selection(ci, selected);
        } finally {
            db.close();
        }
    }

    /**
     * Reads every lesson row whose course_id equals the course's id, in the order the query
     * returns them. Subject is always given as empty.
     */
    public List<CourseData> list_course_data(CourseInfo course) {
        ArrayList<CourseData> res = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        try {
            Cursor cursor = db.query("course_data",
                    new String[]{"subject", "title", "textLink", "voiceLink", "lessonDate"},
                    "course_id=" + course.getId(),
                    null,
                    null,
                    null,
                    null);

            try {
                if (cursor.moveToFirst()) {
                    do {
                        String title = cursor.getString(1);
                        String textLink = cursor.getString(2);
                        String voiceLink = cursor.getString(3);
                        String lessonDate = cursor.getString(4);
                        Log.i(TAG, "Loaded lessonDate from DB for '" + title + "': '" + lessonDate + "'");
                        res.add(new CourseData("",
                                title,
                                textLink,
                                voiceLink,
                                lessonDate));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }

        return res;
    }

    public static List<CourseData> do_list_course_data(Context context, CourseInfo course) {
        CourseDatabase db = new CourseDatabase(context);

        try {
            return db.list_course_data(course);
        } finally {
            db.close();
        }
    }

    /**
     * Deletes all existing rows for the course, then inserts the new list inside one transaction.
     * If any step throws, the transaction ends unsuccessful and the old rows stay. An empty list
     * leaves the course with no lessons.
     */
    public void set_course_data(CourseInfo course, List<CourseData> course_data) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            db.beginTransaction();
            try {
                db.execSQL("DELETE FROM course_data WHERE course_id=" + course.getId());
                for (CourseData d : course_data) {
                    ContentValues data = new ContentValues();
                    data.put("course_id", course.getId());
                    data.put("subject", "");
                    data.put("title", d.getTitle());
                    data.put("textLink", d.getTextLink());
                    data.put("voiceLink", d.getVoiceLink());
                    data.put("lessonDate", d.getLessonDate());
                    Log.i(TAG, "Saved lessonDate to DB for '" + d.getTitle() + "': '" + d.getLessonDate() + "'");
                    db.insert("course_data", null, data);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            db.close();
        }
    }

    /**
     * Like the other do_ helpers, this uses a throwaway CourseDatabase that is closed in finally
     * whether or not the write succeeds.
     */
    public static void do_set_course_data(Context context, CourseInfo course, List<CourseData> course_data) {
        CourseDatabase db = new CourseDatabase(context);

        try {
            db.set_course_data(course, course_data);
        } finally {
            db.close();
        }
    }
}
