/*
 * Adapter for the selected-course list, whose row texts, labels and fonts follow
 * PersianCheck.getLangApp, read on each bind. Rows are recycled through a ViewHolder, and every
 * bind refills the texts, teacher image and delete-mode radio button and attaches fresh listeners.
 * Dragging a row sideways slides it by up to 60 dp. A trash button unselects the course through
 * CourseDatabase and reloads the rows from CourseList, and a short tap opens DownloadList with the
 * row index. Delete mode is set by reset and cleared by a delete; it shows the radio button and
 * blocks tap navigation.
 */
package ir.valvitra.lib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class MainListArrayAdapter extends BaseAdapter {
    Context     _context;
    int         _layout;
    /**
     * These are the rows shown. getCount, getItem and getView all index into this list, and reset
     * or a delete replaces it.
     */
    List<CourseInfo> _selectedCourses;
    CourseList  _courses;
    /**
     * When true, each row's radio button is visible and taps do not open DownloadList.
     */
    boolean     _deleteMode;
    ArrayList<DataSetObserver> _registeredObservers;
    int persianState;
    /**
     * Width of a fully slid row in pixels: 60 dp scaled by display density, for example 180 px at
     * density 3.
     */
    float _maxTranslate;

    // Holds the views of one row
    static class ViewHolder {
        TextView tvTopic;
        TextView tvTeacher;
        TextView tvSubject;
        TextView tvYear;
        ImageView ivTeacher;
        LinearLayout contentLayout;
        ImageView trashBtn;
        /**
         * Index last bound to this row. Listeners read it when the event fires, so a recycled row
         * acts on its current item, not the one it was first made for.
         */
        int position;
    }

    public MainListArrayAdapter(Context context, int layout, List<CourseInfo> selectedCourses, CourseList courses) {
        _context = context;
        _layout = layout;
        _deleteMode = false;

        _selectedCourses = selectedCourses;
        _courses = courses;

        _registeredObservers = new ArrayList<DataSetObserver>();
        SettingManager settingManager = new SettingManager(context);
        persianState = settingManager.getPersianState();
        _maxTranslate = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, _context.getResources().getDisplayMetrics());
    }

    public void reset(List<CourseInfo> selectedCourses, boolean deleteMode) {
        // A null list keeps the current rows, so reset(null, true) only switches delete mode on.
        if (selectedCourses != null) {
            _selectedCourses = selectedCourses;
        }

        _deleteMode = deleteMode;
        // Makes the list bind its visible rows again, which reapplies the radio-button visibility
        // for the new mode.
        notifyDataSetChanged();
    }

    /**
     * Builds a four-line summary of course i: lesson, teacher, subject and year. The first three
     * labels come from resources picked by language; the year label is the same literal in both
     * branches.
     */
    public String getTitle(int i) {
        Resources res = _context.getResources();
        CourseInfo cInfo = _selectedCourses.get(i);
        String title = "";
        String language = PersianCheck.getLangApp();

        if (language.equals("fa")) {
            title = res.getString(R.string.lesson) + ": " + cInfo.getTopic() + "\n"
                    + res.getString(R.string.teacher) + ": " + cInfo.getWikiTeacher() + "\n"
                    + res.getString(R.string.subject) + ": " + cInfo.getSubject() + "\n" +
                    "سال :"+cInfo.getYear();
        } else {
            title = res.getString(R.string.lesson_ar) + ": " + cInfo.getTopic() + "\n"
                    + res.getString(R.string.teacher_ar) + ": " + cInfo.getWikiTeacher() + "\n"
                    + res.getString(R.string.subject_ar) + ": " + cInfo.getSubject() + "\n" +
                    "سال :"+cInfo.getYear();
        }

        return title;
    }

    @Override
    public int getCount() {
        return _selectedCourses.size();
    }

    @Override
    public Object getItem(int i) {
        return _selectedCourses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return _selectedCourses.size() == 0;
    }

    @Override
    public View getView(final int i, View view, final ViewGroup viewGroup) {
        CourseInfo cInfo = _selectedCourses.get(i);
        ViewHolder holder;

        // Only a fresh row runs findViewById for the holder fields; a recycled row gets them back
        // from its tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.list_item_layout, viewGroup, false);

            holder = new ViewHolder();
            holder.tvTopic = rowView.findViewById(R.id.tv_topic_item);
            holder.tvTeacher = rowView.findViewById(R.id.tv_teacher_item);
            holder.tvSubject = rowView.findViewById(R.id.tv_subject_item);
            holder.tvYear = rowView.findViewById(R.id.tv_year_item);
            holder.ivTeacher = rowView.findViewById(R.id.main_list_item_image);
            holder.contentLayout = rowView.findViewById(R.id.content_layout);
            holder.trashBtn = rowView.findViewById(R.id.trash_btn);

            rowView.setTag(holder);
            view = rowView;
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.position = i;
        String language = PersianCheck.getLangApp();

        // Set Text Updates
        if (language.equals("fa")) {
            holder.tvTopic.setText(cInfo.getTopic());
            holder.tvTeacher.setText("استاد: " + cInfo.getWikiTeacher());

            if (!cInfo.getLesson().isEmpty()) {
                holder.tvSubject.setText("موضوع: " + cInfo.getLesson());
            } else {
                holder.tvSubject.setText("موضوع: ");
            }

            holder.tvYear.setText("سال: " + cInfo.getYear());
        } else {
            holder.tvTopic.setText(cInfo.getTopic());
            holder.tvTeacher.setText("استاذ: " + cInfo.getWikiTeacher());

            if (!cInfo.getLesson().isEmpty()) {
                holder.tvSubject.setText("الموضوع: " + cInfo.getLesson());
            } else {
                holder.tvSubject.setText("الموضوع: ");
            }
            holder.tvYear.setText("السنة: " + cInfo.getYear());
        }

        // The image view may be absent from the layout, so that step is skipped.
        if (holder.ivTeacher != null) {
            String imageName = cInfo.getEnglishTeacher();
            // The teacher's English name is used as a drawable resource name. getIdentifier
            // returns 0 when there is no such drawable, and the empty drawable is shown instead.
            int resourceId = _context.getResources().getIdentifier(imageName, "drawable", _context.getPackageName());
            int idToSet = resourceId != 0 ? resourceId : R.drawable.empty;
            holder.ivTeacher.setImageDrawable(ContextCompat.getDrawable(_context, idToSet));
        }

        // Looked up on each bind rather than kept in the ViewHolder, and may be absent.
        RadioButton deleteMode = view.findViewById(R.id.delete_mode);
        if (deleteMode != null) {
            if (!_deleteMode) {
                // Keep it INVISIBLE so it doesn't interrupt the swipe layout
                deleteMode.setVisibility(View.INVISIBLE);
            } else {
                deleteMode.setVisibility(View.VISIBLE);
            }
        }

        // Fonts
        if (language.equals("fa")) {
            // Persian text uses the saved Persian state and one font. Other languages always pass
            // state 2 and a different font, whatever the setting holds.
            PersianReshape.setPersian(_context, holder.tvTopic, persianState, "eshiatrad.ttf");
            PersianReshape.setPersian(_context, holder.tvTeacher, persianState, "eshiatrad.ttf");
            PersianReshape.setPersian(_context, holder.tvSubject, persianState, "eshiatrad.ttf");
            PersianReshape.setPersian(_context, holder.tvYear, persianState, "eshiatrad.ttf");
        } else {
            PersianReshape.setPersian(_context, holder.tvTopic, 2, "tradbdo.ttf");
            PersianReshape.setPersian(_context, holder.tvTeacher, 2, "tradbdo.ttf");
            PersianReshape.setPersian(_context, holder.tvSubject, 2, "tradbdo.ttf");
            PersianReshape.setPersian(_context, holder.tvYear, 2, "tradbdo.ttf");
        }

        // Delete Button
        holder.trashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bounds check on the holder's current position, because the list may have shrunk
                // since the row was bound.
                if (holder.position >= 0 && holder.position < _selectedCourses.size()) {
                    CourseInfo cInfo = _selectedCourses.get(holder.position);
                    // Unselect in CourseDatabase first, then refresh CourseList and take its
                    // selected list as the new rows, rather than removing the entry from
                    // _selectedCourses here.
                    CourseDatabase.do_update_course_selection(_context, cInfo, false);
                    _courses.refresh_selection();
                    _selectedCourses = _courses.getSelectedYears();
                    _deleteMode = false;
                    notifyDataSetChanged();
                }
            }
        });

        // Optional "click" button in the row layout
        final Button click = view.findViewById(R.id.click);
        // Unlike the tap path in the touch listener, this listener captures the bind-time index i,
        // not holder.position.
        if (click != null) {
            click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!_deleteMode) {
                        Intent intent = new Intent(_context, DownloadList.class);
                        intent.putExtra("index", i);
                        _context.startActivity(intent);
                    }
                }
            });
        }

        // Swipe Logic
        holder.contentLayout.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture touch state. A new listener is made on every bind, so this state starts
            // fresh after recycling.
            private float startX;
            private float startY;
            private float currentTranslate = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 10 dp in pixels, recomputed on every event. A release that moved less than this
                // on both axes counts as a tap.
                float touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, _context.getResources().getDisplayMetrics());
                String language = PersianCheck.getLangApp();
                boolean isPersian = language.equals("fa");

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Screen coordinates: the row's own translation does not shift them.
                        startX = event.getRawX();
                        startY = event.getRawY();
                        // Start from where the row already sits, so dragging an already slid row
                        // continues from its offset instead of jumping back to 0.
                        currentTranslate = v.getTranslationX();

                        // Important: Disable parent scrolling immediately on touch down
                        // so we can handle the swipe. We will re-enable if it's a vertical scroll.
                        if (v.getParent() != null) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }

                        // Returning true on DOWN is what makes this listener receive the later
                        // MOVE and UP events.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float currentX = event.getRawX();
                        float currentY = event.getRawY();

                        float deltaX = currentX - startX;
                        if (!isPersian) deltaX = -deltaX; // Invert for non-Persian layout

                        float deltaY = currentY - startY;

                        // Check if Vertical Scroll (Intent)
                        // If Y movement is greater than X, it's a scroll, so release the view.
                        if (Math.abs(deltaY) > Math.abs(deltaX)) {
                            if (v.getParent() != null) {
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            return false; // Allow parent to handle
                        }

                        // Translation stays between 0 and _maxTranslate in both languages. For
                        // example, with _maxTranslate 180, a Persian row dragged right by 100 px
                        // from 0 sits at 100, a further 200 px clamps it at 180, and dragging back
                        // past the start clamps it at 0.
                        float newTranslate = currentTranslate + deltaX;
                        newTranslate = Math.max(0, Math.min(_maxTranslate, newTranslate));
                        v.setTranslationX(newTranslate);
                        return true;

                    case MotionEvent.ACTION_UP:
                    // CANCEL takes the same path, but only a release with little movement is a tap.
                    case MotionEvent.ACTION_CANCEL:
                        // When the list takes over a vertical scroll it sends ACTION_CANCEL, which
                        // lands here and snaps the row by its current translation.
                        float upX = event.getRawX();
                        float upY = event.getRawY();
                        float totalDeltaX = upX - startX;
                        float totalDeltaY = upY - startY;
                        float finalTranslate = v.getTranslationX();
                        // For example, with _maxTranslate 180 the threshold is 90: a release at 95
                        // snaps to 180, and one at 90 or less snaps to 0.
                        float threshold = _maxTranslate / 2;

                        // If it was a very short touch -> Click
                        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(totalDeltaX) < touchSlop && Math.abs(totalDeltaY) < touchSlop) {
                            // A tap opens DownloadList with the row's current index unless delete
                            // mode is on; either way the row slides back to 0.
                            if (!_deleteMode) {
                                Intent intent = new Intent(_context, DownloadList.class);
                                intent.putExtra("index", holder.position);
                                _context.startActivity(intent);
                            }
                            v.animate().translationX(0).setDuration(200).start();
                        } else {
                            // It was a swipe, snap to open/close
                            float target = (finalTranslate > threshold) ? _maxTranslate : 0;
                            v.animate().translationX(target).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
                        }

                        // Re-enable parent scrolling
                        if (v.getParent() != null) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }

                        return true;
                }
                return false;
            }
        });

        // Every bind resets the row to unslid, so a recycled or refreshed row does not show
        // another item half-swiped.
        holder.contentLayout.setTranslationX(0);

        return view;
    }
}
