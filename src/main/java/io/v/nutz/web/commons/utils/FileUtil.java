/*
 * Filesystem helpers built on Hutool: one zips a folder into a target file, the other deletes a
 * folder.
 */
package io.v.nutz.web.commons.utils;

import cn.hutool.core.util.ZipUtil;

import java.io.File;

public class FileUtil {

    /**
     * 把文件夹 sourcePath（连同文件夹本身）压缩为 zipDir/zipName
     */
    public static void compressToZip(String sourcePath, String zipDir, String zipName) {
        new File(zipDir).mkdirs();
        ZipUtil.zip(new File(zipDir, zipName), true, new File(sourcePath));
    }

    public static void deleteDir(File dir) {
        // Named in full because this class is also called FileUtil. Hutool's del removes the
        // folder together with its contents.
        cn.hutool.core.io.FileUtil.del(dir);
    }
}
