package team.uplink.app.model.util;

import android.util.Log;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * File kinds, MIME types and copies of media and data files, told apart by their names' extension.
 */
public final class DataUtils {

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    /**
     * The kinds of files the app shows differently.
     */
    public enum FileType {
        IMAGE, VIDEO, PDF, WORD, PPT, EXCEL, OTHER
    }

    private DataUtils() {
    }

    /**
     * returns the kind of a file by the extension of its name (a path or URL ending in the name
     * works too).
     *
     * @param name name of the file
     * @return its FileType, OTHER if unknown
     */
    public static FileType getFileType(String name) {
        String mimeType = getMimeType(name);
        if (mimeType.startsWith("image/")) {
            return FileType.IMAGE;
        } else if (mimeType.startsWith("video/")) {
            return FileType.VIDEO;
        } else if (mimeType.equals("application/pdf")) {
            return FileType.PDF;
        } else if (mimeType.contains("msword") || mimeType.contains("wordprocessing") || mimeType.contains("opendocument.text")) {
            return FileType.WORD;
        } else if (mimeType.contains("powerpoint") || mimeType.contains("presentation")) {
            return FileType.PPT;
        } else if (mimeType.contains("excel") || mimeType.contains("spreadsheet")) {
            return FileType.EXCEL;
        }
        return FileType.OTHER;
    }

    /**
     * returns the kind of a media by its id (src), which ends in the file's extension.
     *
     * @param id id of the media
     * @return its FileType, OTHER if unknown
     */
    public static FileType getFileTypeFromId(String id) {
        return getFileType(id);
    }

    /**
     * returns the MIME type of a file by the extension of its name.
     *
     * @param name name, path or URL of the file
     * @return the MIME type, "application/octet-stream" if unknown
     */
    public static String getMimeType(String name) {
        String mimeType = null;
        if (name != null) {
            int dot = name.lastIndexOf('.');
            if (dot != -1 && name.indexOf('/', dot) == -1) {
                mimeType = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            }
        }
        return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
    }

    /**
     * copies a file, making the destination's folders if needed; a failure is logged only.
     *
     * @param srcPath  path of the file to copy
     * @param destPath path of the copy
     */
    public static void copyFile(String srcPath, String destPath) {
        try {
            FileUtils.copyFile(new File(srcPath), new File(destPath));
        } catch (IOException e) {
            Log.e("data", "copying " + srcPath + " to " + destPath + " failed", e);
        }
    }
}
