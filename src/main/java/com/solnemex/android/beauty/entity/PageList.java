/*
 * Holds the page number a list screen asks for next, starting at 1, with the rows per page fixed
 * at construction; setCurPage stores any value without checks.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

/**
 * Paging state of a list screen: the page to load next, starting at 1.
 */
public class PageList implements Serializable {

	private int rowPerPage;
	private int curPage = 1;

	public PageList(int rowPerPage) {
		this.rowPerPage = rowPerPage;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
}
