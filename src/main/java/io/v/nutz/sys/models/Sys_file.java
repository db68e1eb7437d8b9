/*
 * A value object with no table. EvaluateApply stores a list of these as JSON through FilesAdaptor.
 */
package io.v.nutz.sys.models;

/**
 * 附件：文件名和 FTP 服务器上的路径
 */
public class Sys_file {

    private String filename;

    private String filepath;

    public String getFilename() {
        return filename;
    }

    public String getFilepath() {
        return filepath;
    }
}
