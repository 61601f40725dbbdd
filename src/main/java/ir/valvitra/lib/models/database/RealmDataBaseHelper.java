/*
 * Static helpers over a Realm store of folders and marks, where folders form a tree through
 * parentFolderKey and each mark belongs to a folder through folderKey. Both kinds of record carry
 * an integer order that gives their position among siblings. New and moved items are appended
 * after the highest existing order, and a moved range is renumbered by list position. Folder
 * deletion runs on a background thread: it removes a subtree children-first, together with its
 * marks and matching XML files, and reports back through DeleteCallBack posted on G.handler. Each
 * write opens and commits its own transaction, so callers must not already hold one open.
 */
package ir.valvitra.lib.models.database;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RealmDataBaseHelper {

    /**
     * Since it is possible to add a mark in a specific order ( with newIndex ),
     * db must be re-ordered after insertion
     * (that is when other marks with order indexes in the middle of new mark index exist)
     */
    public static Mark addNewMark(Realm realm, String text, String pageUrl, long folderCreationDate
            , String bookTitle, String pageBookInfo, String bookAuthor, int startPos, int endPos, int scrollViewX
            , int scrollViewY, boolean isHeading, boolean isParagraph, int newIndex) {

        // Marks of the target folder, sorted by order; the last one holds the highest order, so
        // the new mark takes that plus one, or 0 in an empty folder, e.g. orders 0 to 4 give 5.
        RealmResults<Mark> allMarksOfThisFolder = realm.where(Mark.class).equalTo("folderKey", folderCreationDate)
                .sort("order", Sort.ASCENDING).findAll();
        int newOrder;
        if (allMarksOfThisFolder.size() < 1) {
            newOrder = 0;
        } else {
            newOrder = allMarksOfThisFolder.last().getOrder() + 1;
        }
        // createObject and the field setup need an open transaction, and both are committed
        // together.
        realm.beginTransaction();
        Mark newMark = realm.createObject(Mark.class);
        newMark.initValues(System.currentTimeMillis(), text, pageUrl, bookTitle, bookAuthor,
                pageBookInfo, isHeading, isParagraph, folderCreationDate, newOrder, startPos, endPos, scrollViewX, scrollViewY);
        realm.commitTransaction();
        // A newIndex of -1 or less leaves the new mark at the end, and no renumbering happens.
        if (newIndex > -1) { //means mark has custom index
            // The ordered results are copied into a plain list so onItemMove can reorder them by
            // position.
            ArrayList<Mark> allMarks = new ArrayList<>();
            for (Mark mark : allMarksOfThisFolder) {
                allMarks.add(mark);
            }
            // The entry at the last position is moved to newIndex, e.g. with six results and
            // newIndex 1 the move is from 5 to 1, and positions 1 to 5 are renumbered.
            RealmDataBaseHelper.onItemMove(allMarks, realm, allMarksOfThisFolder.size() - 1, newIndex);
        }
        return newMark;
    }

    /**
     * Moves one entry of an order-sorted list and rewrites the order of each entry whose position
     * changed; both indices must lie within the list, or ArrayList throws before any write.
     */
    public static void onItemMove(ArrayList<Mark> allMarks, Realm realm, int fromPosition, int toPosition) {
        // Removing and then inserting shifts every entry between the two positions by one, e.g.
        // [a,b,c,d,e] moving 4 to 1 gives [a,e,b,c,d].
        allMarks.add(toPosition, allMarks.remove(fromPosition));
        // Only positions from the smaller to the larger index change, so only those are
        // renumbered; in the example, positions 1 to 4 get orders 1, 2, 3, 4.
        int start = Math.min(fromPosition, toPosition);
        int stop = Math.max(fromPosition, toPosition);
        realm.beginTransaction();
        for (int i = start; i <= stop; i++) {
            Mark recordingMark = allMarks.get(i);
            recordingMark.setOrder(i);
        }
        realm.commitTransaction();
    }

    public static void deleteFolderHierarchy(final ArrayList<Folder> foldersToDelete, final DeleteCallBack deleteCallBack) {
        // Keys are copied on the calling thread because Realm objects cannot be handed to another
        // thread; the worker looks the folders up again by key.
        final ArrayList<Long> folderKeysToDelete = new ArrayList<>();
        for (Folder folder : foldersToDelete) {
            folderKeysToDelete.add(folder.getCreationDateAsKey());
        }
        Thread deleteFileThread = new Thread(
                new Runnable() {

                    public void run() {
                        // The worker needs its own Realm instance, and the finally block closes it
                        // on every path.
                        Realm realmForDelete = Realm.getDefaultInstance();
                        try {
                            for (long folderKey : folderKeysToDelete) {
                                Folder rootFolderToDelete = realmForDelete.where(Folder.class)
                                        .equalTo("creationDateAsKey", folderKey).findFirst();
                                // Depth-first walk: if the folder on top has children, they are
                                // all pushed and handled first; otherwise it is popped and
                                // deleted. A parent is therefore revisited once its children are
                                // gone, finds none, and is removed last, so no folder is deleted
                                // while it still has children.
                                Stack<Folder> deletableFolders = new Stack<>();
                                deletableFolders.push(rootFolderToDelete);
                                while (!deletableFolders.isEmpty()) {
                                    RealmResults<Folder> subFolders = realmForDelete.where(Folder.class)
                                            .equalTo("parentFolderKey", deletableFolders.peek().getCreationDateAsKey()).findAll();
                                    if (subFolders.size() > 0) {
                                        for (Folder subFolder : subFolders) {
                                            deletableFolders.push(subFolder);
                                        }
                                    } else {
                                        Folder poppedFolder = deletableFolders.pop();
                                        deleteFolderAndItsMarks(realmForDelete, poppedFolder);
                                    }
                                }
                                // Success is posted inside the loop, so onSuccess fires once for
                                // each folder passed in.
                                G.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        deleteCallBack.onSuccess();
                                    }
                                });
                            }
                        } catch (ParserConfigurationException | IOException | SAXException e) {
                            // Parser and I/O errors come from removing the XML files, and their
                            // own message is passed on.
                            e.printStackTrace();
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deleteCallBack.onFailure(e.getMessage());
                                }
                            });
                        } catch (Exception e) {
                            // Any other exception reports a fixed message instead.
                            e.printStackTrace();
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deleteCallBack.onFailure("xml file is not valid");
                                }
                            });
                        } finally {
                            realmForDelete.close();
                        }
                    }
                });
        deleteFileThread.start();
    }

    private static void deleteFolderAndItsMarks(Realm realm, Folder folder)
            throws ParserConfigurationException, SAXException, IOException {
        // The key is read before deleteFromRealm, since a deleted Realm object can no longer be
        // accessed.
        long folderKey = folder.getCreationDateAsKey();
        // The folder and its marks are removed in one transaction. The XML files are removed only
        // after the commit, so a file error leaves the database already changed.
        realm.beginTransaction();
        folder.deleteFromRealm();
        realm.where(Mark.class).equalTo("folderKey", folderKey).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        new StorageXMLHelper(realm).deleteFolder(folderKey);
    }

    /**
     * Sets each folder's order to its list index, e.g. [X,Y,Z] gives 0, 1, 2, using one
     * transaction per folder.
     */
    public static void refreshFolderOrders(Realm realm, ArrayList<Folder> folders) {
        for (int i = 0; i < folders.size(); i++) {
            realm.beginTransaction();
            Folder folder = folders.get(i);
            folder.setOrder(i);
            realm.commitTransaction();
        }
    }

    public static void moveMarksToFolder(Realm realm, ArrayList<Mark> marksToMove, long destFolderKey) {
        // Moved marks are appended after the destination's highest order, in list order, e.g. a
        // last order of 7 and three marks give 8, 9, 10; an empty destination starts at 0.
        RealmResults<Mark> marksOfDestFolder = realm.where(Mark.class).equalTo("folderKey", destFolderKey).
                sort("order", Sort.ASCENDING).findAll();
        int order = 0;
        if (marksOfDestFolder != null && marksOfDestFolder.size() > 0) {
            Mark lastMarkOfDestFolder = marksOfDestFolder.last();
            order = lastMarkOfDestFolder.getOrder() + 1;
        }
        for (Mark mark : marksToMove) {
            realm.beginTransaction();
            mark.setFolderKey(destFolderKey);
            mark.setOrder(order);
            realm.commitTransaction();
            order++;
        }
    }

    public static Folder addNewMark(Realm realm, long creationDateAsKey, String text, int startPos
            , int endPos) {
        return null;
    }

    /**
     * Each copy is a new mark created through addNewMark with newIndex -1, so it is appended at
     * the end of the destination and the source marks are untouched.
     */
    public static void copyMarksToFolder(Realm realm, ArrayList<Mark> marksToCopy, long destFolderKey) {
        for (Mark mark : marksToCopy) {
            RealmDataBaseHelper.addNewMark(realm, mark.getText(), mark.getPageUrl(), destFolderKey,
                    mark.getBookTitle(), mark.getPageBookInfo(), mark.getBookAuthor(), mark.getStartPos(),
                    mark.getEndPos(), mark.getScrollViewX(), mark.getScrollViewY(), mark.isHeading(), mark.isParagraph(),
                    -1);
        }
    }

    /**
     * Appends "1" until no folder under parentFolderKey has the title, e.g. with Notes and Notes1
     * taken the result is Notes11; the final title is then saved in a transaction.
     */
    public static void renameFolderWithIdenticalTitles(Realm realm, Folder folder, long parentFolderKey) {
        String title = folder.getTitle();
        boolean isTitleTaken = isFolderTitleExists(realm, title, parentFolderKey);
        while (isTitleTaken) {
            title += "1";
            isTitleTaken = isFolderTitleExists(realm, title, parentFolderKey);
        }
        realm.beginTransaction();
        folder.setTitle(title);
        realm.commitTransaction();
    }

    /**
     * A parentFolderKey of 0 is treated as top level; any other key that matches no folder is
     * reset to 0, which lifts the orphan to the top.
     */
    public static void fixOrphanFolders(Realm realm) {
        RealmResults<Folder> allFolders = realm.where(Folder.class).findAll();
        for (Folder folder : allFolders) {
            if (folder.getParentFolderKey() != 0) {
                Folder parentFolder = realm.where(Folder.class).
                        equalTo("creationDateAsKey", folder.getParentFolderKey()).findFirst();
                if (parentFolder == null) {
                    realm.beginTransaction();
                    folder.setParentFolderKey(0);
                    realm.commitTransaction();
                }
            }
        }
    }

    /**
     * Exact title match, limited to folders of the given parent.
     */
    private static boolean isFolderTitleExists(Realm realm, String title, long parentFolderKey) {
        Folder folder = realm.where(Folder.class).
                equalTo("parentFolderKey", parentFolderKey).
                equalTo("title", title).findFirst();
        return folder != null;
    }

    /**
     * True if at least one folder names this one as its parent.
     */
    public static boolean isAParentFolder(Folder currentFolder, Realm realm) {
        Folder childFolder = realm.where(Folder.class).equalTo("parentFolderKey",
                currentFolder.getCreationDateAsKey()).findFirst();
        return childFolder != null; //if not null => has child
    }

    public static Folder getParentForFolder(Realm realm, Folder currentFolder) {
        // findFirst gives null when no folder has the parent key.
        Folder parentFolder = realm.where(Folder.class).equalTo("creationDateAsKey",
                currentFolder.getParentFolderKey()).findFirst();
        return parentFolder;
    }

    /**
     * Receives the outcome of deleteFolderHierarchy; the calls are posted through G.handler rather
     * than made on the worker thread.
     */
    public interface DeleteCallBack {

        void onSuccess();

        void onFailure(String errorMessage);
    }
}
