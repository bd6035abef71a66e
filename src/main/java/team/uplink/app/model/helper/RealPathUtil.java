/*
 * Turns Uris into something usable locally: a copy in the app cache directory, a file name, or a
 * MIME type. getFilePathFromURI takes the text after the last slash of the Uri path as the file
 * name and copies the content stream into the cache directory under that name. A name that
 * resolves outside the cache directory yields null and nothing is copied. The other methods query
 * a ContentResolver or MimeTypeMap.
 */
package team.uplink.app.model.helper;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import team.uplink.app.MyApplication;

public class RealPathUtil {
    public static String getFilePathFromURI(Uri contentUri) {
        String fileName = getFileName(contentUri);
        if (!TextUtils.isEmpty(fileName)) {
            File cacheDir = MyApplication.getContext().getCacheDir();
            // An existing cache file with the same name is overwritten by the copy.
            File copyFile = new File(cacheDir + File.separator + fileName);
            if (!isInsideDir(cacheDir, copyFile)) {
                return null;
            }
            copy(contentUri, copyFile);
            return copyFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Compares canonical paths after resolving "..". The appended separator stops a sibling such
     * as "cache2" from matching "cache". Example: a name of ".." resolves to the parent of the
     * cache directory, so the check returns false. I/O errors count as outside.
     */
    public static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    public static String getFileName(Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = uri.getPath();

        return getFilenameFromPath(path);
    }

    /**
     * "/a/b.jpg" gives "b.jpg". A path without a slash gives null. A trailing slash gives "",
     * which getFilePathFromURI treats as no name.
     */
    public static String getFilenameFromPath(String filePath) {
        String fileName = null;
        int cut = filePath.lastIndexOf('/');
        if (cut != -1) {
            fileName = filePath.substring(cut + 1);
        }
        return fileName;
    }

    /**
     * I/O errors are printed and swallowed, so callers cannot tell a failed or partial copy from a
     * successful one.
     */
    public static void copy(Uri srcUri, File dstFile) {
        try {
            InputStream inputStream = MyApplication.getContext().getContentResolver().openInputStream(srcUri);
            if (inputStream == null) return;
            try {
                OutputStream outputStream = new FileOutputStream(dstFile);
                try {
                    IOUtils.copy(inputStream, outputStream);
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Content Uris ask the resolver. Any other Uri derives the type from the lowercased extension
     * of its string form.
     */
    public static String getMimeType(Uri uri) {
        String mimeType = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            mimeType = MyApplication.getContext().getContentResolver().getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    public static String getMimeTypeFromPath(String path) {
        String mimeType = null;
        // Uses the text after the last dot, without lowercasing it. A path with no dot returns
        // null.
        int cut = path.lastIndexOf('.');
        if (cut != -1) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(cut + 1));
        }
        return mimeType;
    }

    /**
     * Reads the MediaStore DATA column of the first row and returns the path part of that value.
     * The result is null when the query returns no rows.
     */
    public static String getFileSrcFromContentSrc(String contentSource) {
        Cursor cursor = MyApplication.getContext().getContentResolver().query(
                Uri.parse(contentSource),
                new String[] {MediaStore.Images.Media.DATA},
                null,
                null,
                null);
        String src = null;
        if (cursor.moveToFirst()) {
            src = Uri.parse(cursor.getString(0)).getPath();
        }
        cursor.close();
        return src;
    }

    /**
     * For file Uris, the result is the last path segment. For content Uris, it is the DISPLAY_NAME
     * column of the first row. Every other scheme returns null.
     */
    public static String getFilename(ContentResolver contentResolver, Uri uri) {
        if (uri == null) { return null; }
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.getName();
        } else if ("content".equals(uri.getScheme())){
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            try {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex < 0 || !cursor.moveToFirst()) {
                    return null;
                }
                String name = cursor.getString(nameIndex);
                return name;
            } finally {
                cursor.close();
            }
        }
        return null;
    }
}
