/*
 * Runs a step-by-step course picker: the user chooses a topic, then a teacher, then a subject when
 * one exists, then a year entry, and the OK button records the chosen course through
 * CourseDatabase and leaves the screen. All four step buttons reuse one PopupWindow. Each click
 * asks CourseList for options not yet selected, narrowed by the earlier picks, then builds a fresh
 * filterable adapter, wires the popup's SearchView to that adapter's filter and shows the popup.
 * Picking an item stores it in a _selected field, updates the matching label, reveals the next
 * step and dismisses the popup. Steps must run in order, because each query reads the fields set
 * by the steps before it.
 */
package ir.valvitra.lib;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DataGetter extends Activity {

    /**
     * Log tag for the startup and year-selection messages.
     */
    final static String TAG = "DataGetter";

    /**
     * Teacher names for the current topic; replaced on each teacher-button click and sorted in
     * place with the collator.
     */
    List<String> _teachers;
    /**
     * Subjects for the current topic and teacher, replaced on each subject-button click.
     */
    List<String> _subjects;
    /**
     * Year entries for the current topic, teacher and subject; the year popup lists these
     * CourseInfo objects.
     */
    List<CourseInfo> _courses;

    /**
     * Choices made so far, read by the CourseList queries of later steps. Picking a topic or
     * opening the teacher list clears teacher and subject; opening the subject list clears
     * subject.
     */
    String _selectedTopic, _selectedTeacher, _selectedSubject;
    /**
     * Course picked in the year step; the OK button passes it to CourseDatabase.
     */
    CourseInfo _selectedCourse;

    /**
     * Source of every option list; created in onCreate, before any step button can be clicked.
     */
    CourseList _courseList;

    /**
     * App language, read once when the activity object is constructed; comparing it with "fa"
     * chooses between the two sets of artwork and fonts.
     */
    String lang = PersianCheck.getLangApp();
    /**
     * Collator for the fa-IR locale; the callers set PRIMARY strength before sorting, so
     * comparisons ignore secondary differences such as accents and case.
     */
    Collator collator = Collator.getInstance(new Locale("fa", "IR"));
    private ImageView backBtn;
    private FrameLayout headerFrame;
    private ImageView headerLogo;

    /**
     * Wraps the topics not yet selected in a plain adapter with no per-row formatting.
     */
    private ListAdapter getLessonAdapter() {
        return new StringListAdapter(DataGetter.this, R.layout.data_getter_list_item, R.id.data_getter_list_item_txt, _courseList.getNotSelectedTopics());
    }

    /**
     * Sorts _teachers in place before wrapping it, because StringListAdapter copies the list when
     * it is built and would not see a later reorder.
     */
    private ListAdapter getTeacherAdapter() {
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(_teachers, collator);
        return new StringListAdapter(DataGetter.this, R.layout.data_getter_list_item, R.id.data_getter_list_item_txt, _teachers);
    }

    /**
     * Same sort-then-wrap order as the teacher helper, applied to _subjects.
     */
    private ListAdapter getSubjectAdapter() {
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(_subjects, collator);
        return new StringListAdapter(DataGetter.this, R.layout.data_getter_list_item, R.id.data_getter_list_item_txt, _subjects);
    }

    /**
     * Wraps _courses in their current order, without sorting.
     */
    private ListAdapter getYearAdapter() {
        return new CourseListAdapter(DataGetter.this, R.layout.data_getter_list_item, R.id.data_getter_list_item_txt, _courses);
    }
    /**
     * Single popup shared by all steps; its content view holds the SearchView and the ListView
     * that each step refills.
     */
    PopupWindow pop;

    /**
     * The back arrow goes through onBackPressed, so an open popup is closed first rather than the
     * activity.
     */
    private void setupBackButton() {
        if (backBtn != null) {
            backBtn.setOnClickListener(v -> {
                onBackPressed();
            });
        }
    }

    /**
     * Reads the language again and sets the logo background inside the header frame; if the frame
     * or the logo view is missing, nothing happens.
     */
    private void setHeaderLogo()
    {
        String language=PersianCheck.getLangApp();
        if (headerFrame!=null) {
            ImageView logo = headerFrame.findViewById(R.id.hed);

            if (logo!=null) {
                if (language.equals("fa")) {
                    logo.setBackgroundResource(R.drawable.logofa);
                } else {
                    logo.setBackgroundResource(R.drawable.logoar);
                }
            }
        }
    }

    /**
     * Connects the popup's SearchView to the given adapter: every change of the query text runs
     * the adapter's filter, which replaces its visible rows and notifies the list. Each call
     * replaces the previous listener, so only the most recently shown adapter is filtered.
     */
    private void setupSearchFilter(final ListView listView, final ListAdapter adapter) {
        SearchView searchView = pop.getContentView().findViewById(R.id.search_view);
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submission to the SearchView's default handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filtering needs a Filterable adapter; both nested adapters qualify.
                    if (adapter instanceof android.widget.Filterable) {
                        ((android.widget.Filterable) adapter).getFilter().filter(newText);
                    }
                    // Returning true marks the text change as handled.
                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces right-to-left layout on the whole window, whatever the device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Log.i(TAG, "Starting");
        setContentView(R.layout.data_getter_layout);
        backBtn = findViewById(R.id.back);
        setupBackButton();
        headerFrame = findViewById(R.id.heder);
        headerLogo=findViewById(R.id.hed);
        setHeaderLogo();
        _courseList = new CourseList(this);

        SettingManager settingManager = new SettingManager(this);
        // Persian rendering mode, read once; the Persian-language path passes it to
        // PersianReshape, while the other path passes the fixed value 2.
        final int persianState = settingManager.getPersianState();

        ImageView header = findViewById(R.id.header_lay_1);

        ImageView lessons = findViewById(R.id.lesson1_btn);
        ImageView teacher = findViewById(R.id.teacher1_btn);
        ImageView years = findViewById(R.id.year1_btn);

        // The language chooses between two drawable sets for the header and the three step
        // buttons.
        if (lang.equals("fa")) {
            header.setImageDrawable(getResources().getDrawable(R.drawable.header));

            lessons.setImageDrawable(getResources().getDrawable(R.drawable.dars));
            teacher.setImageDrawable(getResources().getDrawable(R.drawable.ostad));
            years.setImageDrawable(getResources().getDrawable(R.drawable.sal));

        } else {
            header.setImageDrawable(getResources().getDrawable(R.drawable.header_ar));


            lessons.setImageDrawable(getResources().getDrawable(R.drawable.dars_ar));
            teacher.setImageDrawable(getResources().getDrawable(R.drawable.ostad_ar));
            years.setImageDrawable(getResources().getDrawable(R.drawable.sal_ar));
        }

        final TextView teacherTxt = findViewById(R.id.teacher1);
        final TextView topicTxt = findViewById(R.id.lesson1);
        final TextView subjectTxt = findViewById(R.id.subject1);
        final TextView yearTxt = findViewById(R.id.year1);

        // "-" marks a step that has not been chosen yet; later handlers write "-" again when they
        // clear a step.
        topicTxt.setText("-");
        subjectTxt.setText("-");
        teacherTxt.setText("-");
        yearTxt.setText("-");



        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = findViewById(R.id.main_layout);
        // Inflated once with no parent and reused by every step, so all of them share one
        // SearchView and one ListView.
        final View popView = inflater.inflate(R.layout.pop_lay, null);
        Display display = getWindowManager().getDefaultDisplay();
        // Sizes the popup at 80% of the screen width and height (a 1080x1920 screen gives
        // 864x1536). The focusable flag lets the SearchView take keyboard input.
        pop = new PopupWindow(popView, (int) (display.getWidth() * 0.8), (int) (display.getHeight() * 0.8), true);
        pop.setAnimationStyle(android.R.style.Animation_Dialog);
        // Setting a background together with outside touchable lets a touch outside the popup
        // dismiss it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);



        final ImageView okBtn = findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the chosen course as selected and then calls Activity's own onBackPressed,
                // skipping this class's popup check. The OK button is hidden whenever a step is
                // reset and is shown again by the year step.
                CourseDatabase.do_update_course_selection(DataGetter.this, DataGetter.this._selectedCourse, true);
                DataGetter.super.onBackPressed();
            }
        });
        if(lang.equals("fa"))
            okBtn.setImageDrawable(getResources().getDrawable(R.drawable.okbtn));
        else
            okBtn.setImageDrawable(getResources().getDrawable(R.drawable.okbtn_ar));


        // Same view as the lessons button found earlier; its image is set a second time here.
        ImageView lessonBtn = findViewById(R.id.lesson1_btn);
        if(lang.equals("fa"))
            lessonBtn.setImageDrawable(getResources().getDrawable(R.drawable.dars));
        else
            lessonBtn.setImageDrawable(getResources().getDrawable(R.drawable.dars_ar));

        lessonBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears any query left from the previous step, so the new list starts unfiltered
                // and the search box starts empty.
                final SearchView searchView = popView.findViewById(R.id.search_view);
                searchView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                if (searchView != null) {
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                }

                ListView listView = popView.findViewById(R.id.listofitem);

                List<String> topics = DataGetter.this._courseList.getNotSelectedTopics();

                // Subclassed to format each row: items that contain a fixed phrase are shown as
                // HTML with that phrase colored red, and other items as plain text. Then the
                // language-specific font is applied.
                final StringListAdapter adapter = new StringListAdapter(DataGetter.this, R.layout.data_getter_list_item, R.id.data_getter_list_item_txt, topics) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView textView = view.findViewById(R.id.data_getter_list_item_txt);

                        // getItem reads the filtered list, so each row matches what the search
                        // currently shows.
                        String item = getItem(position);
                        if (item.contains("\u0628\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0639\u0631\u0628\u06cc\u0629")) {
                            textView.setText(Html.fromHtml(item.replace("\u0628\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0639\u0631\u0628\u06cc\u0629", "<font color='#FF0000'>\u0628\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0639\u0631\u0628\u06cc\u0629</font>")));
                        } else {
                            textView.setText(item);
                        }

                        if(lang.equals("fa"))
                            PersianReshape.setPersian(DataGetter.this, textView, persianState, getString(R.string.PersianFont));
                        else
                            PersianReshape.setPersian(DataGetter.this, textView, 2, getString(R.string.ArabicFont));
                        return view;
                    }
                };
                listView.setAdapter(adapter);
                setupSearchFilter(listView, adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Reads through the adapter, so a position in the filtered view maps to
                        // the right topic. Then it strips the first occurrence of the fixed phrase
                        // and the space before it, so "Name" plus that phrase is stored as "Name",
                        // the bare topic used by later queries.
                        DataGetter.this._selectedTopic = adapter.getItem(position);

                        DataGetter.this._selectedTopic = DataGetter.this._selectedTopic.replaceFirst(" \u0628\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0639\u0631\u0628\u06cc\u0629", "");
                        topicTxt.setText(DataGetter.this._selectedTopic);
                        // The topic label uses persianState and the Persian font in both
                        // languages, unlike the list rows.
                        PersianReshape.setPersian(DataGetter.this, topicTxt, persianState, getString(R.string.PersianFont));
                        // A new topic discards the teacher, subject and year picked for the old one.
                        DataGetter.this._selectedTeacher = null;
                        DataGetter.this._selectedSubject = null;
                        teacherTxt.setText("-");
                        subjectTxt.setText("-");
                        yearTxt.setText("-");
                        // Hides the year step and OK and reveals the teacher step, so teacher and
                        // year must be chosen again for the new topic.
                        findViewById(R.id.year_set).setVisibility(View.INVISIBLE);
                        findViewById(R.id.ok_btn).setVisibility(View.INVISIBLE);
                        findViewById(R.id.teacher_set).setVisibility(View.VISIBLE);
                        findViewById(R.id.spliter1).setVisibility(View.VISIBLE);
                        pop.dismiss();
                    }
                });

                pop.showAtLocation(layout, Gravity.CENTER, 0, 0);
            }
        });

        ImageView teacherBtn = findViewById(R.id.teacher1_btn);
        if(lang.equals("fa"))
            teacherBtn.setImageDrawable(getResources().getDrawable(R.drawable.ostad));
        else
            teacherBtn.setImageDrawable(getResources().getDrawable(R.drawable.ostad_ar));
        teacherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchView searchView = popView.findViewById(R.id.search_view);
                if (searchView != null) {
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                }

                // Reopening the teacher list resets later steps: year and OK are hidden and
                // teacher and subject are cleared, while the topic is kept.
                findViewById(R.id.year_set).setVisibility(View.INVISIBLE);
                findViewById(R.id.ok_btn).setVisibility(View.INVISIBLE);

                DataGetter.this._selectedTeacher = null;
                DataGetter.this._selectedSubject = null;

                subjectTxt.setText("-");
                yearTxt.setText("-");

                // Teachers not yet selected for the current topic.
                DataGetter.this._teachers = DataGetter.this._courseList.getNotSelectedTeachers(DataGetter.this._selectedTopic);

                // The sort must happen before teacherAdapter is built, because the adapter copies the
                // list at construction and would not see a later reorder.
                collator.setStrength(Collator.PRIMARY);
                Collections.sort(_teachers, collator);

                ListView listView = popView.findViewById(R.id.listofitem);
                final StringListAdapter teacherAdapter = new StringListAdapter(DataGetter.this, R.layout.data_getter_list_item, R.id.data_getter_list_item_txt, _teachers) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Rows keep the superclass text; only the language-specific font is
                        // applied.
                        View view = super.getView(position, convertView, parent);
                        TextView textView = view.findViewById(R.id.data_getter_list_item_txt);
                        String itemText = getItem(position);
                        if(lang.equals("fa"))
                            PersianReshape.setPersian(DataGetter.this, textView, persianState, getString(R.string.PersianFont));
                        else
                            PersianReshape.setPersian(DataGetter.this, textView, 2, getString(R.string.ArabicFont));
                        return view;
                    }
                };

                listView.setAdapter(teacherAdapter);
                setupSearchFilter(listView, teacherAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Reads through the adapter so that a filtered position resolves to the
                        // visible teacher.
                        DataGetter.this._selectedTeacher = teacherAdapter.getItem(position);
                        teacherTxt.setText(DataGetter.this._selectedTeacher);
                        PersianReshape.setPersian(DataGetter.this, teacherTxt, persianState, getString(R.string.PersianFont));

                        // If CourseList reports subjects for this topic and teacher, the subject
                        // step is shown. Otherwise that step is removed from the layout and the
                        // year step is revealed directly, so _selectedSubject stays null for the
                        // year query.
                        if (!DataGetter.this._courseList.isSubjectNull(DataGetter.this._selectedTopic, DataGetter.this._selectedTeacher)) {
                            findViewById(R.id.subject_set).setVisibility(View.VISIBLE);
                            findViewById(R.id.spliter4).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.subject_set).setVisibility(View.GONE);
                            findViewById(R.id.spliter4).setVisibility(View.GONE);
                            findViewById(R.id.year_set).setVisibility(View.VISIBLE);
                            findViewById(R.id.spliter2).setVisibility(View.VISIBLE);
                        }
                        pop.dismiss();
                    }
                });


                pop.showAtLocation(layout, Gravity.CENTER, 0, 0);
            }
        });



        ImageView subjectBtn = findViewById(R.id.subject1_btn);
        if(lang.equals("fa")) {
            // Runs once during setup, and only in the Persian branch; the subject click handler
            // itself does not clear the search box.
            SearchView searchView = popView.findViewById(R.id.search_view);
            if (searchView != null) {
                searchView.setQuery("", false);
                searchView.clearFocus();
            }
            subjectBtn.setImageDrawable(getResources().getDrawable(R.drawable.subject));
        }
        else {
            subjectBtn.setImageDrawable(getResources().getDrawable(R.drawable.subject_ar));
        }

        subjectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reopening the subject list clears subject and year and hides the year step and
                // OK; topic and teacher are kept.
                findViewById(R.id.year_set).setVisibility(View.INVISIBLE);
                findViewById(R.id.ok_btn).setVisibility(View.INVISIBLE);

                DataGetter.this._selectedSubject = null;

                subjectTxt.setText("-");
                yearTxt.setText("-");

                // Subjects for the current topic and teacher, wrapped unsorted and without per-row
                // formatting.
                DataGetter.this._subjects = DataGetter.this._courseList.getNotSelectedSubjects(DataGetter.this._selectedTopic, DataGetter.this._selectedTeacher);

                ListView listView = popView.findViewById(R.id.listofitem);
                final StringListAdapter subjectAdapter = new StringListAdapter(DataGetter.this, R.layout.data_getter_list_item, R.id.data_getter_list_item_txt, _subjects);
                listView.setAdapter(subjectAdapter);
                setupSearchFilter(listView, subjectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        DataGetter.this._selectedSubject = subjectAdapter.getItem(position);
                        // An empty subject is shown with a fixed label whose wording depends on
                        // the language, but the stored value stays "" and goes to the year query
                        // as it is.
                        if (DataGetter.this._selectedSubject.equals("")) {
                            if(PersianCheck.getLangApp().equals("fa"))
                                subjectTxt.setText("\u062f\u0631\u0633 \u0627\u0635\u0644\u06cc");
                            else
                                subjectTxt.setText("\u0627\u0644\u062f\u0631\u0633 \u0627\u0644\u0631\u0626\u064a\u0633\u064a");
                        } else
                            subjectTxt.setText(DataGetter.this._selectedSubject);
                        // The subject label uses the Persian mode and font in both languages.
                        PersianReshape.setPersian(DataGetter.this, subjectTxt, persianState, getString(R.string.PersianFont));

                        findViewById(R.id.year_set).setVisibility(View.VISIBLE);
                        findViewById(R.id.spliter2).setVisibility(View.VISIBLE);
                        pop.dismiss();
                    }
                });


                pop.showAtLocation(layout, Gravity.CENTER, 0, 0);
            }
        });


        ImageView yearBtn = findViewById(R.id.year1_btn);
        if(lang.equals("fa"))
            yearBtn.setImageDrawable(getResources().getDrawable(R.drawable.sal));
        else
            yearBtn.setImageDrawable(getResources().getDrawable(R.drawable.sal_ar));
        yearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SearchView searchView = popView.findViewById(R.id.search_view);
                if (searchView != null) {
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                }

                // Hiding OK means the previous _selectedCourse, which is not cleared here, cannot
                // be confirmed until a new year is picked.
                findViewById(R.id.ok_btn).setVisibility(View.INVISIBLE);

                // Narrows by all three picks; the subject is null when the subject step was
                // skipped.
                DataGetter.this._courses = DataGetter.this._courseList.getNotSelectedYears(DataGetter.this._selectedTopic, DataGetter.this._selectedTeacher, DataGetter.this._selectedSubject);

                ListView listView = popView.findViewById(R.id.listofitem);
                // Each row shows the year centered, with the lesson name on a second line when it
                // is present.
                final CourseListAdapter yearAdapter = new CourseListAdapter(DataGetter.this, R.layout.data_getter_list_item, R.id.data_getter_list_item_txt, _courses) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView mainTextView = view.findViewById(R.id.data_getter_list_item_txt);
                        TextView subItemTxt = view.findViewById(R.id.sub_item_txt);

                        CourseInfo item = getItem(position);

                        // پردازش سال: اگر به صورت "1-0" بود به "0-1" تبدیل شود
                        String year = item.getYear();
                        // Only the displayed text changes: "5-3" shows as "3-5", while "3-5" stays
                        // as it is. A value with three parts, such as "1-2-3", or with a part that
                        // is not a number stays unchanged.
                        if (year.contains("-")) {
                            String[] parts = year.split("-");
                            if (parts.length == 2) {
                                try {
                                    int start = Integer.parseInt(parts[0].trim());
                                    int end = Integer.parseInt(parts[1].trim());

                                    // اگر سال شروع بزرگتر از پایان است، جابجا کن
                                    if (start > end) {
                                        year = end + "-" + start;
                                    }
                                } catch (NumberFormatException e) {
                                    // اگر تبدیل به عدد نشد، همان مقدار اولیه را نگه دار
                                }
                            }
                        }

                        // The stored CourseInfo keeps its original year string.
                        mainTextView.setText(year);
                        mainTextView.setGravity(Gravity.CENTER);

                        // نمایش نام درس در خط دوم (اگر وجود داشته باشد)
                        String lesson = item.getLesson();
                        if (lesson != null && !lesson.isEmpty()) {
                            subItemTxt.setText(lesson);
                            subItemTxt.setVisibility(View.VISIBLE);
                            subItemTxt.setGravity(Gravity.CENTER);
                        } else {
                            subItemTxt.setVisibility(View.GONE);
                        }

                        if(lang.equals("fa")) {
                            PersianReshape.setPersian(DataGetter.this, mainTextView, persianState, getString(R.string.PersianFont));
                            PersianReshape.setPersian(DataGetter.this, subItemTxt, persianState, getString(R.string.PersianFont));
                        } else {
                            PersianReshape.setPersian(DataGetter.this, mainTextView, 2, getString(R.string.ArabicFont));
                            PersianReshape.setPersian(DataGetter.this, subItemTxt, 2, getString(R.string.ArabicFont));
                        }

                        return view;
                    }
                };
                listView.setAdapter(yearAdapter);
                setupSearchFilter(listView, yearAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Reads through the adapter so that a filtered position resolves to the
                        // visible course.
                        DataGetter.this._selectedCourse = yearAdapter.getItem(position);
                        Log.i(TAG, "year: " + DataGetter.this._selectedCourse.getURL() + " at " + DataGetter.this._selectedCourse.getYear() + " selected");

                        // The label shows the raw getYear value, not the reordered form shown in
                        // the list row.
                        yearTxt.setText(DataGetter.this._selectedCourse.getYear());
                        if(lang.equals("fa"))
                            PersianReshape.setPersian(DataGetter.this, yearTxt, persianState, getString(R.string.PersianFont));
                        else
                            PersianReshape.setPersian(DataGetter.this, yearTxt, 2, getString(R.string.ArabicFont));
                        // Only this step reveals the OK button.
                        findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                        findViewById(R.id.spliter3).setVisibility(View.VISIBLE);
                        pop.dismiss();
                    }
                });


                pop.showAtLocation(layout, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Back first closes an open popup; otherwise it falls through to the default behavior and
     * leaves the activity.
     */
    @Override
    public void onBackPressed() {
        // چک کردن اگر پاپ‌آپ باز است
        if (pop != null && pop.isShowing()) {
            pop.setFocusable(false);
            pop.dismiss();
        } else {
            super.onBackPressed(); // حالت پیشفرض
        }
    }

    // #### Filterable Adapters

    private static class StringListAdapter extends ArrayAdapter<String> implements Filterable {
        /**
         * Full copy of the items; filters always start from it, so clearing the query restores
         * every row.
         */
        private List<String> originalList;
        /**
         * Rows currently visible; getCount and getItem read from it, and so does the superclass
         * getView through getItem.
         */
        private List<String> filteredList;
        private Filter filter;

        /**
         * Copies the passed list twice, so later changes to the caller's list, such as re-sorting
         * _teachers, are not seen.
         */
        public StringListAdapter(Activity context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
            this.originalList = new ArrayList<>(objects);
            this.filteredList = new ArrayList<>(objects);
        }

        @Override
        public Filter getFilter() {
            // Created on first use and reused for later queries on this adapter.
            if (filter == null) {
                filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();
                        // A null or empty query returns the full list.
                        if (constraint == null || constraint.length() == 0) {
                            results.values = originalList;
                            results.count = originalList.size();
                        } else {
                            // Trims the query and matches case-insensitively as a substring: " Ab
                            // " matches "cab" and "ABC" but not "a b".
                            String filterString = constraint.toString().toLowerCase().trim();
                            List<String> filtered = new ArrayList<>();
                            for (String item : originalList) {
                                if (item.toLowerCase().contains(filterString)) {
                                    filtered.add(item);
                                }
                            }
                            results.values = filtered;
                            results.count = filtered.size();
                        }
                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // Copies the results into filteredList; when the result is originalList
                        // itself, only its elements are copied, so the two lists stay separate.
                        filteredList.clear();
                        filteredList.addAll((List<String>) results.values);
                        // Tells the ListView to re-read getCount and getItem.
                        notifyDataSetChanged();
                    }
                };
            }
            return filter;
        }

        @Override
        public int getCount() {
            // The count reflects the filtered rows, not the superclass list.
            return filteredList.size();
        }

        @Override
        public String getItem(int position) {
            // Click handlers call this, so a position refers to the filtered rows.
            return filteredList.get(position);
        }
    }

    private static class CourseListAdapter extends ArrayAdapter<CourseInfo> implements Filterable {
        /**
         * Same pattern as StringListAdapter: a full copy plus a visible filtered copy, here of
         * CourseInfo objects.
         */
        private List<CourseInfo> originalList;
        private List<CourseInfo> filteredList;
        private Filter filter;
        private Activity context;

        public CourseListAdapter(Activity context, int resource, int textViewResourceId, List<CourseInfo> objects) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
            // Copies the passed list, so the caller's _courses can be replaced without affecting
            // this adapter.
            this.originalList = new ArrayList<>(objects);
            this.filteredList = new ArrayList<>(objects);
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();
                        // A null or empty query brings back every course.
                        if (constraint == null || constraint.length() == 0) {
                            results.values = originalList;
                            results.count = originalList.size();
                        } else {
                            // Matches the trimmed, lowercased query against the year and the
                            // lesson joined by a space. For year "3-5" and lesson "Math" the query
                            // "5 m" matches. The stored year is searched, not the reordered form
                            // shown in the row.
                            String filterString = constraint.toString().toLowerCase().trim();
                            List<CourseInfo> filtered = new ArrayList<>();
                            for (CourseInfo item : originalList) {
                                // جستجو در سال و نام درس
                                String searchText = item.getYear() + " " +
                                        (item.getLesson() != null ? item.getLesson() : "");
                                if (searchText.toLowerCase().contains(filterString)) {
                                    filtered.add(item);
                                }
                            }
                            results.values = filtered;
                            results.count = filtered.size();
                        }
                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // Replaces the visible rows with the results, then refreshes the list.
                        filteredList.clear();
                        filteredList.addAll((List<CourseInfo>) results.values);
                        notifyDataSetChanged();
                    }
                };
            }
            return filter;
        }

        @Override
        public int getCount() {
            // The count reflects the filtered courses.
            return filteredList.size();
        }

        @Override
        public CourseInfo getItem(int position) {
            // Returns from the filtered list, so the year click handler receives the course the
            // user sees.
            return filteredList.get(position);
        }
    }
}
