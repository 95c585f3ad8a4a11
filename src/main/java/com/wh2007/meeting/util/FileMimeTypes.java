/*
 * Holds two static tables: file-name endings paired with MIME types, and the round-robin interval
 * choices. Callers match a path against the MIME entries in order, so entry order decides between
 * endings that share a prefix.
 */
package com.wh2007.meeting.util;

/**
 * MIME types by file-name ending, for opening a downloaded file, and the round-robin delays.
 */
public class FileMimeTypes {

    /**
     * {ending, MIME type}. Longer endings come before their prefixes (".docx" before ".doc"),
     * because the first entry contained in the path wins.
     */
    public static final String[][] MIME_TYPES = {
            {".3gp", "video/3gpp"},
            {".apk", "application/vnd.android.package-archive"},
            {".asf", "video/x-ms-asf"},
            {".avi", "video/x-msvideo"},
            {".bin", "application/octet-stream"},
            {".bmp", "image/bmp"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".doc", "application/msword"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".xls", "application/vnd.ms-excel"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".gif", "image/gif"},
            {".gtar", "application/x-gtar"},
            {".gz", "application/x-gzip"},
            {".html", "text/html"},
            {".htm", "text/html"},
            {".jar", "application/java-archive"},
            {".jpeg", "image/jpeg"},
            {".jpg", "image/jpeg"},
            {".js", "application/x-javascript"},
            {".log", "text/plain"},
            {".m4a", "audio/mp4a-latm"},
            {".m4v", "video/x-m4v"},
            {".mov", "video/quicktime"},
            {".mp3", "audio/x-mpeg"},
            {".mp4", "video/mp4"},
            {".mpeg", "video/mpeg"},
            {".mpg", "video/mpeg"},
            {".ogg", "audio/ogg"},
            {".pdf", "application/pdf"},
            {".png", "image/png"},
            {".rar", "application/x-rar-compressed"},
            {".rtf", "application/rtf"},
            {".tar", "application/x-tar"},
            {".tgz", "application/x-compressed"},
            {".txt", "text/plain"},
            {".wav", "audio/x-wav"},
            {".wma", "audio/x-ms-wma"},
            {".wmv", "video/x-ms-wmv"},
            {".xml", "text/plain"},
            {".zip", "application/zip"}
    };

    /**
     * Ten choices in ascending order, from 5 seconds up to 300 seconds, which is five minutes.
     */
    private static final int[] LOOP_DELAYS = {5, 10, 15, 20, 30, 45, 60, 120, 180, 300};

    /**
     * The round-robin intervals offered, in seconds.
     */
    public static int[] getLoopDelays() {
        // Callers receive this array itself rather than a copy, so writing into it changes the
        // offered intervals for every later caller.
        return LOOP_DELAYS;
    }
}
