/*
 * Sorts a file into a kind, such as picture, document, sheet or archive, by its extension,
 * ignoring case, and turns a path into a localized label for that kind. typeString gets the
 * extension through Media.getExtension and tests the groups one by one. It falls back to the
 * generic file label when no group matches.
 */
package general;

import android.content.Context;

import srp.livehelp.R;

public class FileType {

    /**
     * True when ext equals any listed type, ignoring case; a null ext gives false, because
     * equalsIgnoreCase returns false for null.
     */
    private static boolean isOneOf(String ext, String... types) {
        for (String type : types) {
            if (type.equalsIgnoreCase(ext))
                return true;
        }
        return false;
    }

    public static boolean isSheet(String ext) {
        return isOneOf(ext, "xls", "xlsx", "csv", "ods");
    }

    public static boolean isDoc(String ext) {
        return isOneOf(ext, "doc", "docx", "odt", "rtf");
    }

    public static boolean isPdf(String ext) {
        return isOneOf(ext, "pdf");
    }

    public static boolean isApk(String ext) {
        return isOneOf(ext, "apk");
    }

    public static boolean isTextFile(String ext) {
        return isOneOf(ext, "txt", "log");
    }

    public static boolean isZip(String ext) {
        return isOneOf(ext, "zip", "rar", "7z", "gz", "tar");
    }

    public static boolean isJpg(String ext) {
        return isOneOf(ext, "jpg", "jpeg");
    }

    public static boolean isPng(String ext) {
        return isOneOf(ext, "png");
    }

    public static boolean isVcf(String ext) {
        return isOneOf(ext, "vcf");
    }

    /**
     * The last path segment; throws when the path has none.
     */
    public static String fileNameFromPath(String path) {
        // With no slash, lastIndexOf gives -1, so the whole path is the name; a trailing slash
        // leaves nothing, so "a/b/" gives an empty name and throws.
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.isEmpty())
            throw new IllegalArgumentException("No file name in " + path);
        return name;
    }

    /**
     * A readable name for the kind of file, taken from its extension.
     */
    public static String typeString(Context context, String path) {
        // A null path gives an empty extension, which matches no group and so yields the generic
        // file label.
        String ext = path == null ? "" : Media.getExtension(path);
        int res = R.string.general_filetype_file;
        // No extension is in two groups, so at most one branch matches. For example, "Report.PDF"
        // fails the photo, document and sheet tests and gets the pdf label.
        if (isJpg(ext) || isPng(ext))
            res = R.string.general_filetype_photo;
        else if (isDoc(ext))
            res = R.string.general_filetype_document;
        else if (isSheet(ext))
            res = R.string.general_filetype_sheet;
        else if (isPdf(ext))
            res = R.string.general_filetype_pdf;
        else if (isApk(ext))
            res = R.string.general_filetype_app;
        else if (isZip(ext))
            res = R.string.general_filetype_archive;
        else if (isVcf(ext))
            res = R.string.general_filetype_contact;
        else if (isTextFile(ext))
            res = R.string.general_filetype_text;
        return context.getString(res);
    }
}
