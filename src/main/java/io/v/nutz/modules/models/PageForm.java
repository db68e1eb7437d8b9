/*
 * Holds paging and search input. Unless changed, it asks for page 1 with 10 rows, and both search
 * fields start as null.
 */
package io.v.nutz.modules.models;

/**
 * 分页与搜索参数
 */
public class PageForm {

    private Integer pageNumber = 1;

    private int pageSize = 10;

    private String searchName;

    private String searchKeyword;

    public Integer getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getSearchName() {
        return searchName;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }
}
