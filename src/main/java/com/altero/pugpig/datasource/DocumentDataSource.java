package com.altero.pugpig.datasource;


public interface DocumentDataSource {
	public int numberOfPages();
}
