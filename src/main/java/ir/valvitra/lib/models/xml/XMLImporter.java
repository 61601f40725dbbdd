/*
 * Imports folders and their marks from XML files in a user-chosen document tree into the default
 * Realm database, on a background thread. importXML walks the tree's top level and passes each
 * .xml file's stream to parseXML, which builds a DOM and hands the first folder element to
 * parseFolderNode. That method creates the folder through createFolder and stores each mark
 * through saveMarkToDB. All helpers share the realm field that importXML opens, so they must run
 * on that worker thread while it is open. Each write commits its own transaction, so a file that
 * fails part-way keeps whatever was already stored.
 */
package ir.valvitra.lib.models.xml;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.database.RealmDataBaseHelper;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLImporter {
    private Context context;
    private Realm realm;
    private Uri folderUri;
    private XMLOperationsCallback callback;

    public XMLImporter(Context context, Uri folderUri, XMLOperationsCallback callback) {
        this.context = context;
        this.folderUri = folderUri;
        this.callback = callback;
    }

    /**
     * Subdirectories are skipped, not recursed into. A failing file posts onFailure at once and
     * its name goes into invalidXMLs, and onSuccess is still posted once at the end, so a run with
     * errors triggers both callbacks.
     */
    public void importXML() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                //open realm on background thread
                realm = Realm.getDefaultInstance();


                DocumentFile documentFile = DocumentFile.fromTreeUri(context, folderUri);

                // Only direct children of the chosen tree are returned, so XML files inside
                // subfolders are never seen.
                DocumentFile[] files = documentFile.listFiles();

                int allXMLs = 0;
                ArrayList<String> invalidXMLs = new ArrayList<>();

                if (files != null) {

                    for (DocumentFile file : files) {

                        if (file.isDirectory()) {
                            continue;
                        }
                        String currentFileName = file.getName();
                        //check if the file is xml
                        if (currentFileName == null || !currentFileName.toLowerCase().endsWith(".xml")) {
                            // The lower-cased comparison accepts names such as Notes.XML; a file
                            // whose provider returns a null name is skipped and not counted.
                            continue;
                        }

                        // Incremented before parsing, so the count passed to onSuccess includes
                        // files that later fail.
                        allXMLs++;
                        //new input stream to parse selected import one
                        InputStream inputStream = null;
                        try {
                            //open input stream
                            inputStream = context.getContentResolver().openInputStream(file.getUri());

                            //parse inputStream
                            parseXML(inputStream);

                        } catch (ParserConfigurationException | IOException | SAXException e) {

                            // Malformed XML or stream errors are reported with the parser's own
                            // message.
                            invalidXMLs.add(currentFileName);
                            e.printStackTrace();
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure(e.getMessage());

                                }
                            });

                        } catch (Exception e) {
                            // Any other exception, such as NumberFormatException from a missing or
                            // non-numeric key attribute, or a ClassCastException, is reported with
                            // a generic message naming the file.
                            invalidXMLs.add(currentFileName);
                            e.printStackTrace();
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFailure("XML file " + currentFileName + " is not Valid");

                                }
                            });

                        } finally {
                            //close stream
                            if (inputStream != null) {
                                try {
                                    // Runs whether parsing succeeded or failed; a failure to close
                                    // is only logged and does not mark the file invalid.
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                //fix orphan parentFolder if has any
                RealmDataBaseHelper.fixOrphanFolders(realm);
                // Closed on the same thread that opened it, after fixOrphanFolders and before the
                // result is posted; the parse helpers cannot be used once it is closed.
                realm.close();

                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final variables, and allXMLs changes inside the loop.
                int finalAllXMLs = allXMLs;
                G.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(finalAllXMLs, invalidXMLs);

                    }
                });
            }
        }).start();
    }

    /**
     * Only the first folder element in document order is imported. getElementsByTagName searches
     * all descendants, so any further folder elements are ignored. A document with no folder
     * element is accepted and imports nothing.
     */
    public void parseXML(InputStream inputStream) throws ParserConfigurationException, IOException, SAXException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            //reject DOCTYPE declarations so no external entities are resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            //feature not supported by this parser
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(inputStream);
        Element rootElement = document.getDocumentElement();

        //find folder nodes under the root element
        NodeList folderNodes = rootElement.getElementsByTagName("folder");

        //check if rootElement contains any folder node
        if (folderNodes.item(0) != null) {

            //parse the first folderNode
            parseFolderNode(folderNodes.item(0));

        }
    }

    /**
     * A folder whose creationDateAsKey already exists is skipped entirely, marks included, so
     * repeating an import adds no duplicates and createObject never meets a used primary key. A
     * missing colorTag or parentFolderKey falls back to the default below or to 0. A missing
     * creationDateAsKey throws NumberFormatException, which importXML reports as an invalid file.
     */
    private void parseFolderNode(Node folderNode) {

        // Default tag colour, used when the colorTag attribute is empty or absent.
        int colorTag = -5054501;
        Element folderElement = (Element) folderNode;
        long creationDateAsKey = Long.parseLong(folderElement.getAttribute("creationDateAsKey"));
        if (isFolderKeyExist(creationDateAsKey))
            return;
        String folderTitle = folderElement.getAttribute("title");
        String colorTagAttribute = folderElement.getAttribute("colorTag");
        if (!colorTagAttribute.equals(""))
            colorTag = Integer.parseInt(colorTagAttribute);


        String parentFolderKeyAttribute = folderElement.getAttribute("parentFolderKey");
        long parentFolderKey = 0;
        if (!parentFolderKeyAttribute.equals("")) {
            parentFolderKey = Long.parseLong(parentFolderKeyAttribute);
        }

        //create folder
        Folder folder = createFolder(creationDateAsKey, parentFolderKey, folderTitle, colorTag);

        //set order if has any
        String orderAttribute = folderElement.getAttribute("order");
        // createFolder has already placed the folder after the highest existing order. The saved
        // order is applied only if no other folder with the same parent holds it. Example:
        // importing order 3 when a sibling already has 3 keeps the appended order.
        if (!orderAttribute.equals("")) {
            int order = Integer.parseInt(orderAttribute);
            //if order does not exists change folder order
            if (!isOrderExists(order, folder)) {
                realm.beginTransaction();
                folder.setOrder(order);
                realm.commitTransaction();
            }
        }
        //create nodeList to compute children
        NodeList nodeList = folderNode.getChildNodes();

        //parse marks of this folderNode if has any
        for (int i = 0; i < nodeList.getLength(); i++) {
            String nodeName = nodeList.item(i).getNodeName();
            // Only direct children named marks are considered. Inside each one, mark elements at
            // any depth are saved, with this folder's key as their folderKey.
            if (nodeName.equals("marks")) {
                Element currentMarksElement = (Element) nodeList.item(i);
                NodeList marksElementList = currentMarksElement.getElementsByTagName("mark");
                for (int j = 0; j < marksElementList.getLength(); j++) {
                    Element currentChild = (Element) marksElementList.item(j);
                    if (currentChild.getNodeName().equals("mark")) {
                        //build mark instance
                        saveMarkToDB(currentChild, folder);
                    }
                }
            }
        }
    }


    /**
     * Excludes the folder itself by key, so the provisional order that createFolder gave it never
     * counts as a clash.
     */
    private boolean isOrderExists(int order, Folder folder) {
        return realm.where(Folder.class)
                .equalTo("parentFolderKey", folder.getParentFolderKey())
                .equalTo("order", order)
                .notEqualTo("creationDateAsKey", folder.getCreationDateAsKey())
                .findFirst() != null;
    }

    /**
     * creationDateAsKey, startPos, endPos, scrollViewX and order are required numbers. An empty
     * value makes parseLong or parseInt throw and ends the file's import, leaving marks saved
     * earlier in place. scrollViewY is always stored as 0, and the folder key comes from the
     * parent folder, not from an attribute. A missing isHeading or isParagraph becomes false. The
     * mark text is the element's text content.
     */
    private void saveMarkToDB(Element markElement, Folder folder) {

        //create initial mark instance ( without insert into realm database until set rest of params)
        Mark mark = new Mark(Long.parseLong(markElement.getAttribute("creationDateAsKey"))
                , markElement.getTextContent()
                , Integer.parseInt(markElement.getAttribute("startPos"))
                , Integer.parseInt(markElement.getAttribute("endPos"))
                , Integer.parseInt(markElement.getAttribute("scrollViewX"))
                , 0 //scrollViewY
                , markElement.getAttribute("pageUrl")
                , folder.getCreationDateAsKey()  //folderKey
                , Integer.parseInt(markElement.getAttribute("order"))
                , markElement.getAttribute("bookTitle")
                , markElement.getAttribute("bookAuthor")
                , markElement.getAttribute("pageBookInfo")
                , Boolean.parseBoolean(markElement.getAttribute("isHeading"))
                , Boolean.parseBoolean(markElement.getAttribute("isParagraph").equals("") ? "false" : markElement.getAttribute("isParagraph")));

        //set color tag for mark
        mark.setColorTag(Integer.parseInt(markElement.getAttribute("colorTag").equals("") ? "16777215" : markElement.getAttribute("colorTag")));
        //set mark comment
        mark.setComment(markElement.getAttribute("comment"));
        //copy mark object into realm database
        realm.beginTransaction();
        realm.copyToRealm(mark);

        realm.commitTransaction();
    }

    /**
     * A clashing title gets "1" appended until it is unique: with Notes and Notes1 present, Notes
     * becomes Notes11. The order is one past the largest order among all folders, whatever their
     * parent, or 0 when there are none; existing orders 0, 2 and 5 give 6.
     */
    private Folder createFolder(long creationDateAsKey, long parentFolderKey, String folderTitle, int colorTag) {

        // check if folder title already exists then change it
        while (isFolderTitleExists(folderTitle)) {
            folderTitle += "1";
        }

        RealmResults<Folder> foldersSortedByOrder = realm.where(Folder.class)
                .sort("order", Sort.ASCENDING)
                .findAll();
        int size = foldersSortedByOrder.size();
        int order = 0;

        if (size >= 1) {
            order = foldersSortedByOrder.last().getOrder() + 1;  // add new items to the end of list because its order is the maximum one
        }

        realm.beginTransaction();
        // creationDateAsKey becomes the primary key; parseFolderNode has already confirmed it is
        // unused.
        Folder folder = realm.createObject(Folder.class, creationDateAsKey); //create folder

        //set folder  order , color tag & title
        folder.setTitle(folderTitle);
        folder.setOrder(order);
        folder.setColorTag(colorTag);
        folder.setParentFolderKey(parentFolderKey);

        realm.commitTransaction();
        return folder;
    }

    private boolean isFolderTitleExists(String folderTitle) {
        return realm.where(Folder.class).equalTo("title", folderTitle).findFirst() != null;
    }

    private boolean isFolderKeyExist(long creationDateAsKey) {
        return realm.where(Folder.class).equalTo("creationDateAsKey", creationDateAsKey).findFirst() != null;
    }
}
