/*
 * Exports every folder in the default Realm to its own XML file on a background thread.
 * exportFoldersToXMLs makes sure the directories exist, then calls writeOneFolderToXML for each
 * folder. That method builds a document with an eshia-lib root holding one folder element and its
 * marks, in the shape XMLImporter.parseXML reads, and writes it through
 * writeFileOnInternalStorage. Errors are reported per folder through the callback while the run
 * continues.
 */
package ir.valvitra.lib.models.xml;

import android.content.Context;
import android.util.Xml;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.database.StorageXMLHelper;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class XmlExporterV1 {

    /**
     * Written as the root's folderStructureVersion attribute; XMLImporter.parseXML does not read
     * it.
     */
    private final static int FOLDER_STRUCTURE_VERSION = 2;
    private String exportDir;
    private XMLOperationsCallback xmlOperationsCallback;


    public XmlExporterV1(String exportDir, Context context, XMLOperationsCallback xmlOperationsCallback) {
        this.xmlOperationsCallback = xmlOperationsCallback;
        this.exportDir = exportDir;
    }

    /**
     * create xml files for all folders (exportDir) & write it over there
     */
    public void exportFoldersToXMLs() {
        // onSuccess receives the total folder count and null as the failures list, even when some
        // folders have already posted onFailure.
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean isExportDirCreated = createExportImportDirsIfNotExist();
                if (isExportDirCreated) {
                    // Opened and closed on this worker thread. folders.size() is read before close
                    // because Realm results cannot be used once their instance is closed.
                    Realm realm = Realm.getDefaultInstance();
                    RealmResults<Folder> folders = realm.where(Folder.class).findAll();
                    for (Folder folder : folders) {
                        writeOneFolderToXML(realm, folder, true);
                    }
                    final int folderCount = folders.size();
                    realm.close();
                    if (xmlOperationsCallback != null)
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                xmlOperationsCallback.onSuccess(folderCount, null);
                            }
                        });
                } else {
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (xmlOperationsCallback != null)
                                xmlOperationsCallback.onFailure("Unable to write on storage!");
                        }
                    });
                }


            }
        }).start();
    }

    /**
     * takes a folder & create xml with all its data-list(marks) & write it on internal storage (if writeToStorage is true!)
     *
     * @param folder         generate xml for this folder
     * @param writeToStorage boolean for write on storage
     * @return string format of xml output
     */
    public String writeOneFolderToXML(Realm realm, Folder folder, boolean writeToStorage) {
        // Returns the XML string, or null after an IOException, which is also reported through the
        // callback. When writeToStorage is true, the file is written before returning; a write
        // failure is reported separately and the string is still returned.
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);


        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "eshia-lib");
            //folder version
            serializer.attribute("", "folderStructureVersion", String.valueOf(FOLDER_STRUCTURE_VERSION));
            addFolderToXML(realm, serializer, folder);

            serializer.endTag("", "eshia-lib");
            serializer.endDocument();

            if (writeToStorage) {
                //write file on internal storage
                writeFileOnInternalStorage(realm, folder, writer.toString());
            }
            return writer.toString();

        } catch (IOException e) {
            e.printStackTrace();
            if (xmlOperationsCallback != null)
                G.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        xmlOperationsCallback.onFailure(e.getMessage());
                    }
                });
        }
        return null;
    }

    /**
     * The attribute names match those parseFolderNode reads, so an exported folder re-imports with
     * its key, parent, title, colour and order.
     */
    private void addFolderToXML(Realm realm, XmlSerializer serializer, Folder folder) throws IOException {

        serializer.startTag("", "folder");
        serializer.attribute("", "creationDateAsKey", String.valueOf(folder.getCreationDateAsKey()));

        //parent folder info
        serializer.attribute("", "parentFolderKey", String.valueOf(folder.getParentFolderKey()));
        serializer.attribute("", "title", folder.getTitle());
        serializer.attribute("", "colorTag", String.valueOf(folder.getColorTag()));
        serializer.attribute("", "order", String.valueOf(folder.getOrder()));

        //add its marks
        addFolderMarksToXML(realm, serializer, folder);

        serializer.endTag("", "folder");

    }

    /**
     * Selects marks whose folderKey equals this folder's key and writes them in ascending order.
     * The marks element is written even when the folder has no marks.
     */
    private void addFolderMarksToXML(Realm realm, XmlSerializer serializer, Folder folder) throws IOException {

        RealmResults<Mark> marks = realm.where(Mark.class)
                .equalTo("folderKey", folder.getCreationDateAsKey())
                .sort("order", Sort.ASCENDING)
                .findAll();

        serializer.startTag("", "marks");
        for (Mark mark : marks) {
            //start mark tag
            serializer.startTag("", "mark");
            serializer.attribute("", "creationDateAsKey", String.valueOf(mark.getCreationDateAsKey()));

            serializer.attribute("", "pageUrl", mark.getPageUrl());
            serializer.attribute("", "comment", mark.getComment());
            serializer.attribute("", "pageBookInfo", mark.getPageBookInfo());
            serializer.attribute("", "bookTitle", mark.getBookTitle());
            serializer.attribute("", "bookAuthor", mark.getBookAuthor());

            serializer.attribute("", "folderKey", String.valueOf(mark.getFolderKey()));
            serializer.attribute("", "order", String.valueOf(mark.getOrder()));
            serializer.attribute("", "colorTag", String.valueOf(mark.getColorTag()));
            serializer.attribute("", "startPos", String.valueOf(mark.getStartPos()));
            serializer.attribute("", "endPos", String.valueOf(mark.getEndPos()));
            serializer.attribute("", "scrollViewX", String.valueOf(mark.getScrollViewX()));
            // Written with a capital S; saveMarkToDB reads no scroll Y attribute and stores 0.
            serializer.attribute("", "ScrollViewY", String.valueOf(mark.getScrollViewY()));
            serializer.attribute("", "isHeading", String.valueOf(mark.isHeading()));
            serializer.attribute("", "isParagraph", String.valueOf(mark.isParagraph()));
            //mark text
            serializer.text(mark.getText());
            //end mark tag
            serializer.endTag("", "mark");
        }
        serializer.endTag("", "marks");

    }

    /**
     * The name comes from StorageXMLHelper.createNewFileNameIfAlreadyExists, given the title, the
     * extension, APP_MAIN_DIR and the key; the file itself is created in exportDir. Any exception
     * is reported through the callback rather than thrown.
     */
    private void writeFileOnInternalStorage(Realm realm, Folder folder, String content) {
        try {
            StorageXMLHelper storageXMLHelper = new StorageXMLHelper(realm);
            //create file name for folder
            String fileName = storageXMLHelper.createNewFileNameIfAlreadyExists(folder.getTitle(), "xml", FolderPath.APP_MAIN_DIR, folder.getCreationDateAsKey());
            File directory = new File(exportDir);
            //full address of file
            File file = new File(directory, fileName);
            // FileWriter replaces the contents of any file already at this path.
            FileWriter out = new FileWriter(file);
            //write xml on file
            out.append(content);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (xmlOperationsCallback != null)
                G.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        xmlOperationsCallback.onFailure(e.getMessage());
                    }
                });
        }
    }

    /**
     * Only the export directory decides the return value: true if it already existed or mkdirs
     * succeeded. A failure to create the import directory is ignored. It checks the fixed
     * FolderPath.APP_EXPORT_DIR, not the exportDir passed to the constructor.
     */
    public boolean createExportImportDirsIfNotExist() {
        File exportDirectory = new File(FolderPath.APP_EXPORT_DIR);
        boolean isExportDirCreated =true;
        if (!exportDirectory.exists()) {
            isExportDirCreated = exportDirectory.mkdirs();
        }

        File importDir = new File(FolderPath.APP_IMPORT_DIR);
        if (!importDir.exists()) {
            importDir.mkdirs();
        }



        return isExportDirCreated;
    }

}
