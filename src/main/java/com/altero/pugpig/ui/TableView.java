/*
 * Wraps a ListView around a private BaseAdapter. The adapter asks the DataSource for the row count
 * and the cells, and asks the Delegate for row heights, for the display hook and for selection.
 * reusableCell holds the recycled row only while getView is waiting on the data source, so
 * cellWithIdentifier can hand that row back when it is called from tableViewCellForRowAtIndexPath.
 * reloadData only notifies the adapter, and rows are rebuilt as the list redraws them.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A one-section list whose rows come from its DataSource and whose heights, display and
 * selection go through its Delegate.
 */
public class TableView extends android.widget.ListView {
	private DataSource dataSource;
	private Delegate delegate;
	/**
	 * Set only for the length of the data source call in getView, and null at all other times. A
	 * call to cellWithIdentifier outside that call therefore always builds a new cell.
	 */
	private View reusableCell;
	
	private final BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			// Zero rows when there is no data source. The section asked for is always 0.
			return dataSource != null ? dataSource.tableViewNumberOfRowsInSection(TableView.this, 0) : 0;
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			// The row position serves as the item id.
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			reusableCell = convertView;
			// The data source is non-null here, because getCount returns 0 without one and the
			// list then asks for no views.
			ViewGroup cell = dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);
			reusableCell = null;
			// Rows are WRAP_CONTENT when there is no delegate. A float height is truncated, so
			// 44.9 becomes 44.
			int height = delegate != null ? (int)delegate.tableViewHeightForRowAtIndexPath(TableView.this, position) : LayoutParams.WRAP_CONTENT;
			// New layout params are set on every call, so a reused cell always fills the width at
			// this row's height.
			cell.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, height));
			if( delegate != null )
				delegate.tableViewWillDisplayCell(TableView.this, cell, position);
			return cell;
		}
	};
	
	public TableView(android.content.Context c) {
		super(c);
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if( delegate == null )
					return;
				// The delegate can redirect or cancel a tap. For example, tapping row 3 while it
				// answers 5 selects row 5, and a null answer selects nothing.
				Integer row = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, position);
				if( row != null )
					delegate.tableViewDidSelectRowAtIndexPath(TableView.this, row);
			}
		});
	}
	
	public void setDataSource(TableView.DataSource d) {
		dataSource = d;
		// Setting a data source reloads at once. setDelegate does not, so rows already built keep
		// their heights until the next reload.
		reloadData();
	}
	
	public void setDelegate(TableView.Delegate d) {
		delegate = d;
	}
	
	public void reloadData() {
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * An empty cell as wide as the table, into which subviews are placed by frame; the row being
	 * recycled is handed out again, emptied, when its identifier matches.
	 */
	public android.view.ViewGroup cellWithIdentifier(String id) {
		ViewGroup cell;
		// A recycled row is reused only if it is an AbsoluteLayout made here with the same
		// identifier tag.
		if( reusableCell instanceof AbsoluteLayout && id.equals(reusableCell.getTag()) ) {
			cell = (ViewGroup)reusableCell;
			// The old row's subviews, click listener and clickable state are cleared, so none of
			// them carry over into the new row.
			cell.removeAllViews();
			cell.setOnClickListener(null);
			cell.setClickable(false);
		} else {
			cell = new AbsoluteLayout(getContext());
			cell.setTag(id);
		}
		// The edges are set directly so the cell is as wide as the table before its first layout,
		// and subviews placed by frame can read that width.
		cell.setLeft(0);
		cell.setRight(getWidth());
		return cell;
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
