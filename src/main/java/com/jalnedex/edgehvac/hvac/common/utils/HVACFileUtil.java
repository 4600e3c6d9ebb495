/*
 * Thin wrappers over Hutool's FileUtil: touch creates a file together with its missing parent
 * directories, and del removes a file or a whole directory tree.
 */
package com.jalnedex.edgehvac.hvac.common.utils;

import cn.hutool.core.io.FileUtil;

import java.io.File;

/**
 * 文件工具
 */
public class HVACFileUtil {

    // 创建文件（含上级目录）
    public static File createFile(String path) {
        return FileUtil.touch(path);
    }

    // 删除文件或目录
    public static boolean deleteFile(File file) {
        return FileUtil.del(file);
    }
}
