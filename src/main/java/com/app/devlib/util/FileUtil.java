/*
 * Reads and writes whole text files with Commons IO. I/O errors become an empty string or a
 * printed stack trace instead of thrown exceptions.
 */
package com.app.devlib.util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    /**
     * @return the file's text, or "" when it can't be read
     */
    public static String readFile(String path, String charset) {
        try {
            return FileUtils.readFileToString(new File(path), charset);
        } catch (IOException e) {
            return "";
        }
    }

    public static void writeFileOfDelExist(String path, String content) {
        File file = new File(path);
        try {
            // deleteQuietly also removes a directory at path and ignores a missing file.
            // writeStringToFile then creates any missing parent directories.
            FileUtils.deleteQuietly(file);
            FileUtils.writeStringToFile(file, content, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
