/*
 * Runs as a Thread that downloads url with jsoup and selects the elements matching divKey as a CSS
 * query. It posts their outer HTML, with the page title, to the listener through G.handler; any
 * exception instead posts onError with its message. The chained setters return this, and all three
 * must be called before start(), since run() uses each field.
 */
package ir.valvitra.lib.htmlparsing;

import ir.valvitra.lib.application.G;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class JSoupGetContentDiv extends Thread {
    private DivLoaderListener divLoaderListener;
    private String url;
    private String divKey;

    public JSoupGetContentDiv setDivLoaderListener(DivLoaderListener divLoaderListener) {
        this.divLoaderListener = divLoaderListener;
        return this;
    }

    public JSoupGetContentDiv setUrl(String url) {
        this.url = url;
        return this;
    }

    public JSoupGetContentDiv setDivKey(String divKey) {
        this.divKey = divKey;
        return this;
    }

    public interface DivLoaderListener {
        public void onComplete(String title, String url, String divHtml);
        public void onError(String error);
    }

    @Override
    public void run() {
        super.run();
        try {
            Document theDoc = Jsoup.connect(url).get();

            Elements selectedDivs = theDoc.select(divKey);
            theDoc.select("meta[property=og:title]");

            // Elements.toString() joins the outer HTML of every match and gives an empty string
            // when nothing matches.
            final String htmlContent = selectedDivs.toString();

            // یافتن عنوان سند(مثلا صفحه۱ ملک العظام)
            final String title = theDoc.title();

            G.handler.post(new Runnable() {
                @Override
                public void run() {
                    divLoaderListener.onComplete(title, url, htmlContent);
                }
            });

        } catch (final Exception e) {
            e.printStackTrace();
            G.handler.post(new Runnable() {
                @Override
                public void run() {
                    divLoaderListener.onError(e.getMessage());
                }
            });
        }

    }
}
