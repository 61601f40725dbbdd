package ir.valvitra.lib;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The class {@code CourseList} provides the functionality of accessing the courses
 * stored on the database.
 */
public class CourseList {
    /**
     * Loaded once in the constructor. Later database changes are seen only by a new CourseList.
     */
    private List<CourseInfo> _items;

    /**
     * Constructs a {@code CourseList} given a {@code context}.
     *
     * @param context context where this class is being used
     */
    public CourseList(Context context) {
        CourseDatabase db = new CourseDatabase(context);
        // The database is closed even if listing the courses throws.
        try {
            _items = db.list_courses();
        } finally {
            db.close();
        }
    }

    private static boolean _contains(List<String> items, String item) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first course matching all four values, or null if there is none. Matching calls
     * equals on the item's fields, so those fields must be non-null.
     */
    public CourseInfo find_course(String topic, String subject, String wikiTeacher, String year) {
        for (CourseInfo item : _items) {
            if (item.getTopic().equals(topic) && item.getSubject().equals(subject) &&
                    item.getWikiTeacher().equals(wikiTeacher) && item.getYear().equals(year)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns true both when every matching course has an empty subject and when no course matches
     * at all.
     */
    public boolean isSubjectNull(String topic, String wikiTeacher) {
        for (CourseInfo item : _items) {
            if (item.getTopic().equals(topic) && item.getWikiTeacher().equals(wikiTeacher) &&!item.getSubject().isEmpty()) {
                return false;
            }
        }

        return true;
    }


    private List<String> _notSelectedTopics = null;

    /**
     * Returns the list of topics whose courses have not been selected by the user.
     *
     * @return the list of topics whose courses have not been selected by the user
     */
    public List<String> getNotSelectedTopics() {
        // Courses in language "ar" are listed under their topic with a fixed suffix appended. They
        // are gathered separately so they can be placed as one block.
        List<String> arabicTopics = new ArrayList<String>();
        // Returns the same cached list object each time, so a caller that edits it changes the
        // cache until refresh_selection.
        if (_notSelectedTopics != null) {
            return _notSelectedTopics;
        }
        _notSelectedTopics = new ArrayList<String>();
        for (int i = 0; i < _items.size(); ++i) {
            CourseInfo info = _items.get(i);
            // Plain topics are de-duplicated against the main list and suffixed topics against the
            // Arabic list, so one topic can appear in both forms.
            if (!info.isSelected() && (info.getLang().equals("ar") ? !_contains(arabicTopics, info.getTopic()+" \u0628\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0639\u0631\u0628\u06cc\u0629") : !_contains(_notSelectedTopics, info.getTopic()))) {
                if (info.getLang().equals("ar")) {
                    arabicTopics.add(info.getTopic()+" \u0628\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0639\u0631\u0628\u06cc\u0629");
                } else {
                    _notSelectedTopics.add(info.getTopic());
                }
            }
        }
        // With app language "fa" the Arabic block goes after the other topics; otherwise it goes
        // before them.
        if (PersianCheck.getLangApp().equals("fa")) {
            _notSelectedTopics.addAll(arabicTopics);
        } else {
            _notSelectedTopics.addAll(0,arabicTopics);
        }
        return _notSelectedTopics;
    }

    public List<String> getNotSelectedSubjects(String topic, String wikiTeacher) {
        List<String> _notSelectedSubjects = new ArrayList<String>();
        for (int i = 0; i < _items.size(); ++i) {
            CourseInfo info = _items.get(i);
            if (!info.isSelected() && info.getTopic().equals(topic) && info.getWikiTeacher().equals(wikiTeacher)
                    && info.getSubject()!=null && ! _contains(_notSelectedSubjects, info.getSubject())) {

                _notSelectedSubjects.add(info.getSubject());
            }
        }

        return _notSelectedSubjects;
    }
    /**
     * Return the list of teachers whose courses from the the given {@code topic} have
     * not been selected by the user.
     *
     * @param topic the name of the topic
     * @return the list of teachers whose courses have not been selected by the user
     */
    public List<String> getNotSelectedTeachers(String topic) {
        List<String> _notSelectedTeachers = new ArrayList<String>();
        for (int i = 0; i < _items.size(); ++i) {
            CourseInfo info = _items.get(i);
            if (!info.isSelected() && info.getTopic().equals(topic) && !_contains(_notSelectedTeachers, info.getWikiTeacher())) {
                _notSelectedTeachers.add(info.getWikiTeacher());
            }
        }
        return _notSelectedTeachers;
    }

    /**
     * Returns the list of courses that have not been selected by the user, and match the
     * given topic, teacher and subject.
     *
     * @param topic the topic to match
     * @param wikiTeacher the teacher to match
     * @param subject the subject to match, or {@code null} to match any subject
     * @return the list of unselected courses that satisfy the criteria
     */
    public List<CourseInfo> getNotSelectedYears(String topic, String wikiTeacher, String subject) {
        List<CourseInfo> _notSelectedYears = new ArrayList<CourseInfo>();
        for (int i = 0; i < _items.size(); ++i) {
            CourseInfo info = _items.get(i);
            // A null subject matches any subject. Matching is done on the whole course, so one
            // entry is returned per matching year.
            if (!info.isSelected() && info.getTopic().equals(topic) && (subject==null || info.getSubject().equals(subject))
                    && info.getWikiTeacher().equals(wikiTeacher))
            {
                _notSelectedYears.add(info);
            }
        }

        return _notSelectedYears;
    }


    private List<CourseInfo> _selectedYears = null;

    /**
     * Returns the list of courses that have been selected by the user.
     *
     * @return the list of courses that have been selected by the user
     */
    public List<CourseInfo> getSelectedYears() {
        if (_selectedYears != null) {
            return _selectedYears;
        }
        _selectedYears = new ArrayList<CourseInfo>();
        for (int i = 0; i < _items.size(); ++i) {
            CourseInfo info = _items.get(i);
            if (info.isSelected()) {
                _selectedYears.add(info);
            }
        }
        return _selectedYears;
    }

    /**
     * Called when the selectedness of the courses have been changed by the user.
     * This method will invalidate all caching done by {@code CourseList} so far.
     */
    public synchronized void refresh_selection() {
        _notSelectedTopics = null;
        _selectedYears = null;
    }
}
