/*
 * Sorts a file name into image, audio or attachment by checking whether it ends with one of a
 * fixed list of extensions, ignoring case; a null name matches none of them.
 */
package com.aldelin.lib.util;

/**
 * File kinds told apart by the name's extension.
 */
public class FileTypeUtils {

    private static final String[] IMAGES = {".jpg", ".jpeg", ".png"};
    private static final String[] AUDIO = {".mp3", ".amr", ".3gpp", ".wav", ".aac"};
    private static final String[] ATTACHMENTS = {".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf",
            ".txt", ".rtf", ".zip", ".rar", ".tar", ".mp4", ".3gp", ".gif", ".bmp", ".tif", ".vsd", ".ceb"};

    public static boolean isImageFile(String fileName) {
        return endsWithAny(fileName, IMAGES);
    }

    public static boolean isAudioFile(String fileName) {
        return endsWithAny(fileName, AUDIO);
    }

    public static boolean isAttachmentFile(String fileName) {
        return endsWithAny(fileName, ATTACHMENTS);
    }

    private static boolean endsWithAny(String fileName, String[] extensions) {
        if (fileName == null) {
            return false;
        }
        for (String extension : extensions) {
            // Compares the last extension.length() characters ignoring case, e.g. "A.JPG" matches
            // ".jpg" from offset 1. A name shorter than the extension gives a negative offset, and
            // regionMatches returns false for that instead of throwing.
            if (fileName.regionMatches(true, fileName.length() - extension.length(), extension, 0, extension.length())) {
                return true;
            }
        }
        return false;
    }
}
