/*
 * Sets the headers for an Excel download.
 */
package io.v.nutz.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

public class ViTool {

    /**
     * 设置 Excel 下载响应头
     */
    public static void excelResponse(HttpServletResponse response, String fileName) throws UnsupportedEncodingException {
        response.setContentType("application/vnd.ms-excel");
        // URL-encoding as UTF-8 keeps non-ASCII names intact. URLEncoder turns a space into "+",
        // so "a b.xls" becomes "a+b.xls".
        response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
    }
}
