package ir.valvitra.lib;

/**
 * The class {@code CourseInfo} holds the information about a single course.
 */
public class CourseInfo {
    /**
     * CourseListAdapter uses this as its stable item ID, so it must be unique within a list.
     */
    private long _id;
    private String _topic;

    private String _subject;
    private String _lang;
    private String _teacher;
    private String _wikiTeacher;
    private String _teacher_eng;
    private String _year;
    private String _url;
    /**
     * This field is package-private and not final, unlike the others. CourseList caches lists
     * derived from it, so a change needs refresh_selection afterwards.
     */
    boolean _selected;
    private String _lesson;
    /**
     * Returns the unique ID of this course
     *
     * @return the unique ID
     */
    public long getId() {
        return _id;
    }

    /**
     * Returns the topic of the course
     *
     * @return topic of the course
     */
    public String getTopic() {
        return _topic;
    }
    public String getLesson() {
        return _lesson;
    }

    /**
     * Returns the subject of the course
     *
     * @return the subject of the course
     */

    public String getSubject() {return _subject;}

    /**
     * Returns the language of this course.
     *
     * @return the language of this course
     */
    public String getLang() {
        return _lang;
    }

    /**
     * Returns the information about the teacher of this course.
     *
     * @return the information about the teacher of this course
     */
    public String getTeacher() {
        return _teacher;
    }

    /**
     * Returns the wiki name of the teacher of this course.
     *
     * @return the wiki name of the teacher of this course
     */
    public String getWikiTeacher() {
        return _wikiTeacher;
    }

    public String getEnglishTeacher() {
        return _teacher_eng;
    }
    /**
     * Returns the year of this course.
     *
     * @return the year of this course
     */
    public String getYear() {
        return _year;
    }

    /**
     * Returns the URL of this course.
     *
     * @return the URL of this course
     */
    public String getURL() {return _url;}


    /**
     * Returns whether the user has selected this course or not.
     *
     * @return whether this course is selected by the user
     */
    public boolean isSelected() {
        return _selected;
    }

    /**
     * The parameter order differs from the field order: subject, lang and lesson come after
     * selected, so positional calls must follow this signature.
     */
    public CourseInfo(long id, String topic, String teacher,String wikiTeacher,String teacher_eng, String year, String url, boolean selected, String subject, String lang, String lesson) {
        _id = id;
        _topic = topic;
        _subject=subject;
        _lang = lang;
        _teacher = teacher;
        _wikiTeacher = wikiTeacher;
        _teacher_eng = teacher_eng;
        _year = year;
        _url = url;
        _selected = selected;
        _lesson = lesson;
    }
}
