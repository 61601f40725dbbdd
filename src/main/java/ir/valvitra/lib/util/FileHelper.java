/*
 * Deletes each file in the given folder whose extension is xml in any case. A missing or
 * unlistable folder is a no-op, and the results of delete are ignored.
 */
package ir.valvitra.lib.util;

import java.io.File;

public class FileHelper {

    public static void deleteAllFiles(String path){
        File folder = new File(path);
        File[] listOfFiles = folder.listFiles();

        if (listOfFiles == null)
            return;

        for (File file : listOfFiles) {
            String ext = MiscUtils.getFileExtension(file.getName());
            if (ext.equalsIgnoreCase("xml")) {
                file.delete();
            }
        }
    }
}
