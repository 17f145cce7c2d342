package com.altero.pugpig.ui;


public class TableView extends android.widget.ListView {
	public TableView(android.content.Context c) {
		super(c);
	}
	public void setDataSource(TableView.DataSource d) {
	}
	public void setDelegate(TableView.Delegate d) {
	}
	public void reloadData() {
	}
	public android.view.ViewGroup cellWithIdentifier(String id) {
		return null;
	}
	public interface DataSource {
		public int tableViewNumberOfRowsInSection(TableView t, int section);
		public android.view.ViewGroup tableViewCellForRowAtIndexPath(TableView t, Integer row);
	}
	public interface Delegate {
		public float tableViewHeightForRowAtIndexPath(TableView t, Integer row);
		public void tableViewWillDisplayCell(TableView t, android.view.ViewGroup cell, Integer row);
		public Integer tableViewWillSelectRowAtIndexPath(TableView t, Integer row);
		public void tableViewDidSelectRowAtIndexPath(TableView t, Integer row);
	}
}
