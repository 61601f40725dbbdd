/*
 * Builds fixed absolute paths under external storage: a main app directory with import, export and
 * docs subdirectories beneath it.
 */
package ir.valvitra.lib.models.xml;

import android.os.Environment;

public class FolderPath {
    public static final String APP_MAIN_DIR = Environment.getExternalStorageDirectory().toString() + "/eshia_lib";
    public static final String APP_IMPORT_DIR = APP_MAIN_DIR + "/import";
    public static final String APP_EXPORT_DIR = APP_MAIN_DIR + "/export";
    public static final String APP_DOCS_DIR = APP_MAIN_DIR + "/docs";

}
