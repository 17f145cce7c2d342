/*
 * Lists a snapshot of the wishlist taken from WishlistManager. The view does not listen for
 * changes itself, so its owner must call notifyDataSetChanged, which takes a fresh snapshot and
 * redraws. Each row is built from the theme and shows the product title plus its price when one is
 * present.
 */
package com.altero.pugpig.shopping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.ui.PPTheme;

import java.util.ArrayList;

/** The list of saved products, one row each, in the theme's Wishlist.Products colours and fonts. */
public class WishlistView extends ListView
{
	/**
	 * A copy taken at construction, which goes stale until notifyDataSetChanged replaces it.
	 */
	private ArrayList<WishlistManager.Product> products = WishlistManager.sharedManager().wishlist();

	private final BaseAdapter adapter = new BaseAdapter() {
		public int getCount() { return products.size(); }
		public Object getItem(int position) { return products.get(position); }
		// Ids are positions, so they shift when products are removed.
		public long getItemId(int position) { return position; }

		// convertView is not reused; a new row is built on every call.
		public View getView(int position, View convertView, ViewGroup parent) {
			PPTheme theme = PPTheme.currentTheme();
			// The row colour falls back to the list's colour key, then to white.
			int background = theme.colorForKey("Wishlist.Products.BackgroundColor", theme.colorForKey("Wishlist.Products.List.BackgroundColor", android.graphics.Color.WHITE));
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(LinearLayout.VERTICAL);
			row.setBackgroundColor(background);
			int padding = (int) theme.scaleToDisplayDensity(8);
			row.setPadding(padding, padding, padding, padding);
			WishlistManager.Product product = products.get(position);
			row.addView(line(product.name, "Wishlist.Products.Title", background));
			if (product.price != null)
				row.addView(line(product.price, "Wishlist.Products.Price", background));
			return row;
		}
	};

	public WishlistView(Context c, AttributeSet a)
	{
		super(c, a);
		setAdapter(adapter);
	}

	private TextView line(String text, String themePrefix, int background)
	{
		TextView view = new TextView(getContext());
		view.setText(text);
		PPTheme.currentTheme().styleTextViewWithName(view, themePrefix, 16, background);
		return view;
	}

	public void notifyDataSetChanged()
	{
		// The snapshot is replaced before the adapter redraws, so getCount and getView read the
		// same list.
		products = WishlistManager.sharedManager().wishlist();
		adapter.notifyDataSetChanged();
	}
}
