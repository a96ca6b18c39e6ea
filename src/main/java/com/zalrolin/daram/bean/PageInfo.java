/*
 * Holds paging counters from a listing response and decides whether another page can be fetched.
 */
package com.zalrolin.daram.bean;

public class PageInfo {

    public int total; // 总数
    public int size;  // 每页大小
    public int current;  // 当前页码
    public int pages; // 总页数

    public PageInfo() {
    }

    public PageInfo(int total, int size, int current, int pages) {
        this.total = total;
        this.size = size;
        this.current = current;
        this.pages = pages;
    }

    /**
     * When pages is positive, compares the page number with it, so page 2 of 3 has a next page.
     * Otherwise it compares the items covered so far, current times size, with total: page 2 of
     * size 20 covers 40, so a total of 45 has more and a total of 40 does not. A zero or negative
     * page or size means no next page.
     */
    public boolean hasNextPage() {
        if (pages > 0) {
            return current < pages;
        }

        if (current <= 0 || size <= 0) {
            return false;
        }

        // Multiplying as long keeps a large page number times page size from overflowing int.
        long consumedTotal = (long) current * (long) size;
        return consumedTotal < total;
    }

    public int getCurrent() {
        return current;
    }

    public int getPages() {
        return pages;
    }

    public int getSize() {
        return size;
    }

    public int getTotal() {
        return total;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setTotal(int total) {
        this.total = total;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PageInfo{");
        sb.append("total=").append(total);
        sb.append(", size=").append(size);
        sb.append(", current=").append(current);
        sb.append(", pages=").append(pages);
        sb.append('}');
        return sb.toString();
    }

}
