package com.altero.pugpig.ui;

import com.altero.pugpig.datasource.DocumentDataSource;

public class PagedDocControlEx extends PagedDocControl {
	public DocumentDataSource dataSource() {
		return null;
	}
}
