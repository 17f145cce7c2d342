package com.altero.pugpig.shopping;


public class WishlistView extends android.widget.ListView {
	public WishlistView(android.content.Context c, android.util.AttributeSet a) {
		super(c, a);
	}
	public void notifyDataSetChanged() {
	}
}
