/*
 * Carries a text selection through an asynchronous fetch of a page's content HTML. When the fetch
 * finishes, it hands the selection to the search fragment's addMarkFromSelection along with the
 * book title, info and author that BookPageParser extracts. The mark is recorded on success and on
 * failure alike; only the metadata differs.
 */
package ir.valvitra.lib.fragments;

import android.widget.Toast;

import ir.valvitra.lib.htmlparsing.BookPageParser;
import ir.valvitra.lib.htmlparsing.JSoupGetContentDiv;

class BookPageLoadListener implements JSoupGetContentDiv.DivLoaderListener {
    final SearchFragment fragment;
    final String fullText;
    final int startPos;
    final int endPos;
    final String selectedText;
    /**
     * Read only in onError; onComplete uses the URL the loader reports instead.
     */
    final String pageUrlToParse;

    BookPageLoadListener(SearchFragment fragment, String fullText, int startPos, int endPos, String selectedText, String pageUrlToParse) {
        this.fragment = fragment;
        this.fullText = fullText;
        this.startPos = startPos;
        this.endPos = endPos;
        this.selectedText = selectedText;
        this.pageUrlToParse = pageUrlToParse;
    }

    @Override
    public void onComplete(String title, String url, String divHtml) {
        BookPageParser parser = new BookPageParser(divHtml);
        final String bookTitle = parser.getPageBookTitle();
        final String bookInfo = parser.getPageBookInfo();
        final String bookAuthor = parser.getBookAuthor();
        fragment.addMarkFromSelection(fullText, startPos, endPos, selectedText, url,
                bookTitle, bookInfo, bookAuthor);
    }

    @Override
    public void onError(String err) {
        Toast.makeText(fragment.getActivity(), "خطا در بارگیری صفحه: " + err, Toast.LENGTH_SHORT).show();
        // Falls back to the requested URL and empty book fields so the selection is still saved.
        fragment.addMarkFromSelection(fullText, startPos, endPos, selectedText, pageUrlToParse, "", "", "");
    }
}
