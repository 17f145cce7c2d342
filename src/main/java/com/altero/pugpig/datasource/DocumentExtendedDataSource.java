package com.altero.pugpig.datasource;


public interface DocumentExtendedDataSource extends DocumentDataSource {
	public String titleForPageNumber(int page);
}
