/*
 * Two ways to download a URL to a file path; both log failures and return false instead of
 * throwing.
 */
package com.jalnedex.edgehvac.core.server.download;

import cn.hutool.http.HttpUtil;

import com.elvishew.xlog.XLog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URL;

/**
 * 文件下载
 */
public class FileDownload {

    public static boolean downloadWithHutool(String url, String path) {
        try {
            HttpUtil.downloadFile(url, new File(path));
            return true;
        } catch (Exception e) {
            XLog.e("download " + url + " failure, exception->", e);
            return false;
        }
    }

    public static boolean downloadWithApacheCommons(String url, String path) {
        // A malformed URL is caught by the same handler and also returns false.
        try {
            // The connection and read timeouts are 10,000 ms each.
            FileUtils.copyURLToFile(new URL(url), new File(path), 10000, 10000);
            return true;
        } catch (Exception e) {
            XLog.e("download " + url + " failure, exception->", e);
            return false;
        }
    }
}
