/*
 * Shows a page's text in a scrollable TextView, highlights its stored marks as clickable spans,
 * and lets the user select text and save it as a new mark through a custom selection action menu.
 * Text and metadata arrive through loadTextAndMarks, which may run before or after the view
 * exists. Whichever of loadTextAndMarks and findViewByIds runs second applies the spans and sets
 * the text. All database work uses the Realm instance held in a field, and comment edits made from
 * a span are written in a transaction on it. Hosts receive each created mark through
 * MarkTextFragmentListener and view creation through FragmentLifeCycleListener, set either in
 * onAttach or through the setters.
 */
package ir.valvitra.lib.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import io.realm.Realm;
import io.realm.RealmResults;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.customview.MarkClickableSpan;
import ir.valvitra.lib.models.database.RealmDataBaseHelper;
import ir.valvitra.lib.models.entities.Mark;
import ir.valvitra.lib.models.entities.MarkingPage;

public class MarkTextFragment extends Fragment implements ActionMode.Callback {

    /**
     * Spans are set on this object directly, so after each change the TextView must be given it
     * again with setText for the new span to appear.
     */
    private Spannable pageText;
    private String pageUrl, pageBookTitle, bookAuthor, pageBookInfo;
    /**
     * Obtained when the fragment is constructed and shared by mark queries, mark creation, page
     * saving and comment saves.
     */
    Realm realm = Realm.getDefaultInstance();
    private NestedScrollView scrollView;
    /**
     * The vertical offset restored after the text is loaded; the default 0 means the top.
     */
    private int scrollViewYPosition = 0;
    private long folderKey;
    private int ORANGE_COLOR = 0xFFFFA500;
    private MarkTextFragmentListener markTextFragmentListener;
    private FragmentLifeCycleListener lifeCycleListener;

    TextView textViewCellText;

    /**
     * Read from the activity's intent extras, -1 when that extra is absent, and 0 when the intent
     * has no extras at all; it is passed unchanged to addNewMark.
     */
    private int preferredOrder;

    public MarkTextFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater == null) return null;
        // The language value "fa" selects one layout, and any other value selects the _ar variant.
        View view = inflater.inflate(PersianCheck.langApp.equals("fa") ? R.layout.fragment_mark_text : R.layout.fragment_mark_text_ar, container, false);
        findViewByIds(view);

        if (getActivity() != null && getActivity().getIntent().getExtras() != null)
            preferredOrder = getActivity().getIntent().getExtras().getInt("PREFERRED_ORDER", -1);
        // Sets the typeface on textViewCellText, so it must run after findViewByIds has assigned
        // that view.
        changeTypeFace();
        if (lifeCycleListener != null) lifeCycleListener.onFragmentViewCreated(MarkTextFragment.this);
        return view;
    }

    /**
     * If the view does not exist yet, this only stores the values, and findViewByIds highlights
     * the page's marks and shows the text once the view is created.
     */
    public void loadTextAndMarks(long markCreationDateAsKey, String pageText, String pageUrl, String pageBookTitle, String bookAuthor, String pageBookInfo, int scrollViewYPosition, String pageBookInfoForAnalytics, long folderKey) {
        this.pageUrl = pageUrl;
        this.folderKey = folderKey;
        this.scrollViewYPosition = scrollViewYPosition;
        this.pageBookTitle = pageBookTitle;
        this.bookAuthor = bookAuthor;
        this.pageBookInfo = pageBookInfo;
        // A null text becomes an empty string, so the SpannableString and later indexOf searches
        // always have a source.
        if (pageText == null) pageText = "";

        // Each call builds a new SpannableString, which drops earlier spans; highlightMarks then
        // re-applies them from the database.
        this.pageText = new SpannableString(pageText);
        if (textViewCellText != null) {
            highlightMarks(markCreationDateAsKey);
            loadPageTextIntoView();
        }
    }

    private void loadPageTextIntoView() {
        if (textViewCellText != null && pageText != null) {
            textViewCellText.setText(pageText);
            // The 100 ms delay lets the new text be laid out before smoothScrollTo runs; the null
            // check covers a view that is gone by then.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollView != null)
                        scrollView.smoothScrollTo(0, scrollViewYPosition);
                }
            }, 100);
        }
    }

    /**
     * Spans every mark matching both pageUrl and folderKey, then, for a nonzero key, also spans
     * the single mark found by creation key, whatever page it belongs to; findViewByIds passes 0
     * to skip that step.
     */
    private void highlightMarks(long markCreationDateAsKey) {
        if (pageText != null && pageUrl != null) {
            RealmResults<Mark> marks = realm.where(Mark.class).equalTo("pageUrl", pageUrl).equalTo("folderKey", folderKey).findAll();
            for (Mark mark : marks) {
                applySpanToMark(mark, false);
            }
            if (markCreationDateAsKey != 0) {
                Mark mark = realm.where(Mark.class).equalTo("creationDateAsKey", markCreationDateAsKey).findFirst();
                if (mark != null)
                    applySpanToMark(mark, true);
            }
        }
    }

    private void applySpanToMark(Mark mark, boolean isNewMark) {
        try {
            int startPos = mark.getStartPos();
            int endPos = mark.getEndPos();
            // Marks stored with both positions 0 are found by text search at the first occurrence.
            // For page "abc abc" and mark text "abc", startPos is 0 and endPos is 3. Text that is
            // not found gets no span.
            if (startPos == 0 && endPos == 0) {
                startPos = pageText.toString().indexOf(mark.getText());
                if (startPos == -1) return;
                endPos = startPos + mark.getText().length();
            }

            // The span's comment callback writes the new comment inside a Realm transaction on the
            // fragment's instance.
            pageText.setSpan(new MarkClickableSpan(mark, getActivity(), scrollView, (changedMark, changedMarkComment) -> {
                realm.beginTransaction();
                changedMark.setComment(changedMarkComment);
                realm.commitTransaction();
            }), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the span only when both the text and the view exist; otherwise nothing is kept, and the
     * mark appears later only if highlightMarks finds it by page and folder.
     */
    public void applyNewWebMarkHighlight(Mark mark) {
        if (pageText != null) {
            if (textViewCellText != null) {
                applySpanToMark(mark, false);
                textViewCellText.setText(pageText);
            }
        }
    }

    private void findViewByIds(View rootView) {
        textViewCellText = rootView.findViewById(R.id.textViewCellText);
        scrollView = rootView.findViewById(R.id.scrollView);

        if (getActivity() != null) {
            int fontSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_text_font_size", "18"));
            textViewCellText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        }
        // Registering this fragment as the selection callback puts the mark menu into the text
        // selection action mode.
        textViewCellText.setCustomSelectionActionModeCallback(this);
        // LinkMovementMethod is what routes taps to the ClickableSpans set on the text.
        textViewCellText.setMovementMethod(LinkMovementMethod.getInstance());
        if (pageText != null) {
            highlightMarks(0);
            loadPageTextIntoView();
        }
    }

    private void changeTypeFace() {
        if (getActivity() == null) return;
        // The font file name comes from preferences, "Nassim.ttf" by default, and is loaded from
        // the app's assets.
        String tfName = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("key_text_font", "Nassim.ttf");
        Typeface ourTypeface = Typeface.createFromAsset(getActivity().getAssets(), tfName);
        textViewCellText.setTypeface(ourTypeface);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(PersianCheck.langApp.equals("fa") ? R.menu.mark_text_action_menu : R.menu.mark_text_action_menu_ar, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that the menu was not changed after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        // Only the mark item is handled here; any other item returns false, which leaves it to
        // default handling.
        if (item.getItemId() == R.id.actionMark) {
            saveSelectedText();
            mode.finish();
            result = true;
        }
        return result;
    }

    private void saveSelectedText() {
        if (textViewCellText != null && pageText != null) {
            int startIndex = textViewCellText.getSelectionStart();
            int endIndex = textViewCellText.getSelectionEnd();
            // A negative index means there is no selection, so nothing is saved.
            if (startIndex < 0 || endIndex < 0) return;

            // The selection can run backwards. With start 10 and end 4, the text taken is
            // subSequence(4, 10).
            int minIndex = Math.min(startIndex, endIndex);
            int maxIndex = Math.max(startIndex, endIndex);

            String text = pageText.subSequence(minIndex, maxIndex).toString();
            // The page record is written before the mark, so the page a mark refers to is stored
            // too.
            saveMarkingPageIfNotExist();
            // The mark keeps the selection offsets, so applySpanToMark uses them directly instead
            // of searching the text. The current scroll position is stored with it.
            Mark mark = RealmDataBaseHelper.addNewMark(realm, text, pageUrl, folderKey, pageBookTitle, pageBookInfo, bookAuthor, minIndex, maxIndex, 0, scrollView.getScrollY(), false, false, preferredOrder);
            applySpanToMark(mark, false);
            textViewCellText.setText(pageText);
            if (markTextFragmentListener != null)
                markTextFragmentListener.onMarkCreated(mark);
        }
    }

    private void saveMarkingPageIfNotExist() {
        // copyToRealmOrUpdate inserts the page or overwrites the stored object with the same
        // primary key, so repeated marks on one page do not fail as duplicates.
        MarkingPage markingPage = new MarkingPage(pageUrl, pageBookTitle, pageBookInfo, pageText.toString());
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(markingPage);
        realm.commitTransaction();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Listeners are taken from the context only when it implements them, and the setters below
        // can replace them later.
        if (context instanceof FragmentLifeCycleListener) {
            lifeCycleListener = (FragmentLifeCycleListener) context;
        }
        if (context instanceof MarkTextFragmentListener) {
            markTextFragmentListener = (MarkTextFragmentListener) context;
        }
    }

    public void setMarkTextFragmentListener(MarkTextFragmentListener markTextFragmentListener) {
        this.markTextFragmentListener = markTextFragmentListener;
    }

    public void setLifeCycleListener(FragmentLifeCycleListener lifeCycleListener) {
        this.lifeCycleListener = lifeCycleListener;
    }

    public interface MarkTextFragmentListener {
        void onMarkCreated(Mark mark);
    }

    /**
     * The same comment change as MarkTextFragment makes inline, inside a transaction.
     */
    static class CommentSaver implements MarkClickableSpan.OnCommentChangeListener {
        final MarkTextFragment fragment;

        CommentSaver(MarkTextFragment markTextFragment) {
            this.fragment = markTextFragment;
        }

        @Override
        public void onCommentChanged(Mark mark, String comment) {
            this.fragment.realm.beginTransaction();
            mark.setComment(comment);
            this.fragment.realm.commitTransaction();
        }
    }

    /**
     * On a click, sets the movement method if it is not LinkMovementMethod's shared instance and
     * then calls itself once more. The second call finds that instance and does nothing.
     */
    static class LinkMovementClickListener implements View.OnClickListener {
        final MarkTextFragment fragment;

        LinkMovementClickListener(MarkTextFragment markTextFragment) {
            this.fragment = markTextFragment;
        }

        @Override
        public void onClick(View view) {
            if (this.fragment.textViewCellText.getMovementMethod() != LinkMovementMethod.getInstance()) {
                this.fragment.textViewCellText.setMovementMethod(LinkMovementMethod.getInstance());
                onClick(view);
            }
        }
    }
}
