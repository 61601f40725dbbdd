/*
 * Links folders to XML files in FolderPath.APP_MAIN_DIR by parsing each file and comparing the
 * creationDateAsKey attribute of its first folder element with a folder key. deleteFolder and
 * renameFolder scan the directory and act on the matching .xml files, and both rely on
 * isXMLForThisFolder for the match. getKeyFromXML reads the key from a stream, and
 * createNewFileNameIfAlreadyExists picks a file name that does not clash with another folder's
 * file.
 */
package ir.valvitra.lib.models.database;

import android.util.Log;

import io.realm.Realm;

import ir.valvitra.lib.models.xml.FolderPath;
import ir.valvitra.lib.util.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StorageXMLHelper {

    private static final String APP_MAIN_DIR_SUFFIX = "/eshia_lib";
    private Realm realm;

    public StorageXMLHelper(Realm realm) {
        this.realm = realm;
    }

    public void deleteFolder(long folderKey) throws IOException, SAXException, ParserConfigurationException {
        File mainDir = new File(FolderPath.APP_MAIN_DIR);
        File[] files = mainDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // done.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                file.getName();
                String extension = MiscUtils.getFileExtension(file.getName());
                // Only files with an xml extension, compared case-insensitively, are examined.
                if (extension.equalsIgnoreCase("xml")) {
                    //noinspection ConstantConditions
                    boolean isXMLForThisFolder = true;
                    // try-with-resources closes the stream whether or not parsing succeeds.
                    try (InputStream inputStream = new FileInputStream(file.getAbsolutePath())) {
                        isXMLForThisFolder = isXMLForThisFolder(inputStream, folderKey);
                    } catch (SAXException ignored) {
                    }
                    if (isXMLForThisFolder) {
                        if (file.delete()) {
                            Log.i("TAGH", file.getName() + " deleted!");
                        }
                    }
                }
            }
        }
    }

    public void renameFolder(long folderKey, String newTitle) throws IOException, SAXException, ParserConfigurationException {
        File mainDir = new File(FolderPath.APP_MAIN_DIR);
        File[] files = mainDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.getName();
                String extension = MiscUtils.getFileExtension(file.getName());
                if (extension.equalsIgnoreCase("xml")) {
                    // Starting at false means an unparseable file is not renamed; the catch
                    // deletes it instead.
                    boolean isXMLForThisFolder = false;
                    try (InputStream inputStream = new FileInputStream(file.getAbsolutePath())) {
                        isXMLForThisFolder = isXMLForThisFolder(inputStream, folderKey);
                    } catch (SAXException ignored) {
                        file.delete();
                    }
                    if (isXMLForThisFolder) {
                        // The first matching file is renamed to newTitle.xml in the same directory
                        // and the scan stops; renameTo returns false on failure, which only skips
                        // the log line.
                        if (file.renameTo(new File(FolderPath.APP_MAIN_DIR, newTitle + ".xml"))) {
                            Log.i("TAG", file.getName() + " renamed!");
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * getElementsByTagName searches all descendants in document order, so item(0) is the first
     * folder element, taken as the root; a document without one never matches. Entity references
     * are left unexpanded.
     */
    private boolean isXMLForThisFolder(InputStream inputStream,long key)
            throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Document dom = factory.newDocumentBuilder().parse(inputStream);
        Element documentElement = dom.getDocumentElement();
        Log.i("TAG10", "folderStructureVersion: " + documentElement.getAttribute("folderStructureVersion"));
        NodeList folderItems = documentElement.getElementsByTagName("folder");
        if (folderItems.item(0) != null) {
            Node rootFolderNode = folderItems.item(0);
            Log.i("TAG10", rootFolderNode.getNodeName());
            long folderCreationDateAsKey = Long.parseLong(((Element) (rootFolderNode)).getAttribute("creationDateAsKey"));
            if (key == folderCreationDateAsKey)
                return true;
        }
        return false;
    }

    /**
     * Same lookup as isXMLForThisFolder, but it returns the key itself, or 0 when the document has
     * no folder element.
     */
    public long getKeyFromXML(InputStream inputStream)
            throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Document dom = factory.newDocumentBuilder().parse(inputStream);
        Element documentElement = dom.getDocumentElement();
        NodeList folderItems = documentElement.getElementsByTagName("folder");
        if (folderItems.item(0) != null) {
            Node rootFolderNode = folderItems.item(0);
            return Long.parseLong(((Element) (rootFolderNode)).getAttribute("creationDateAsKey"));
        }
        return 0;
    }

    /**
     * Tries title.ext, then title-1.ext, title-2.ext and so on, and stops at the first name that
     * is free or whose file already belongs to the same key, so a folder keeps reusing its own
     * file. For example, Notes.xml owned by another folder and Notes-1.xml absent give
     * Notes-1.xml. Only the file name is returned, not the path.
     */
    public String createNewFileNameIfAlreadyExists(String title, String fileExtension, String folderPath, long key)
            throws IOException, SAXException,
            ParserConfigurationException {

        File newFile = new File(folderPath, title + "." + fileExtension);
        int addition = 1;
        String newTitle = title;
        while (newFile.exists() && !isXMLForThisFolder(new FileInputStream(newFile), key)) {
            newTitle = title + "-" + addition;
            newFile = new File(folderPath, newTitle + "." + fileExtension);
            addition++;
        }
        return newTitle + "." + fileExtension;
    }

    public interface OnDeleteSuccessListener {

        void onSuccess();
    }

    public interface OnFailureListener {

        void onError(String errorMessage);

        void onXMLNotFound();
    }
}
