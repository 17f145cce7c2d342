/*
 * A row of image buttons acting as a segmented selector, with one button per drawable resource id
 * in the items list. setItems removes any old buttons, creates new ones with the resource as
 * background and sizes them to the decoded bitmap. It then tints them and lays them out left to
 * right, spacerWidth apart. A click selects that button's index: setSelectedItem makes the old
 * button clickable again and the new one not, retints, and fires control event 2 through the
 * EventManager to registered targets. The colour setters retint only when the value actually
 * changes.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PPSegmentedControl extends RelativeLayout implements Control
{
	private final EventManager em = new EventManager(this);
	/**
	 * Null until a selection is made; selectedItem() reports 0 in that case, so the first button
	 * counts as selected by default.
	 */
	private Integer _selectedItem;
	/**
	 * Raw lists: _items holds Integer resource ids and _buttons holds the matching Buttons in the
	 * same order.
	 */
	private ArrayList _items;
	private ArrayList _buttons;
	
	private int _highlightedColor;
	private int _normalColor;
	private int _selectedColor;
	
	/**
	 * Read only by layoutItems, so a change takes effect the next time setItems lays the buttons
	 * out.
	 */
	public int spacerWidth;
	
	public PPSegmentedControl(Context context)
	{
		super(context);
	}
	
	public PPSegmentedControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public PPSegmentedControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	private void buttonSelected(Object sender)
	{
		// The clicked view's position in _buttons is the index to select.
		setSelectedItem(_buttons.indexOf(sender));
	}
	
	private int highlightedColor()
	{
		return(_highlightedColor);
	}
	
	private ArrayList items()
	{
		return(_items);
	}
	
	/**
	 * Each button keeps its own top, width and height; only x is rewritten. Widths 40 and 60 with
	 * a spacer of 4 give x positions 0 and 44.
	 */
	private void layoutItems()
	{
		Rect currentFrame;
		float xPos = 0;
		float maxHeight = 0;
		
		for (int i = 0; i < _buttons.size(); ++i) {
			currentFrame = new Rect(((Button)_buttons.get(i)).getLeft(), ((Button)_buttons.get(i)).getTop(), ((Button)_buttons.get(i)).getWidth(), ((Button)_buttons.get(i)).getHeight());
			currentFrame.origin.x = xPos;
			ViewUtils.setViewFrame((Button)_buttons.get(i), currentFrame);
			xPos += currentFrame.size.width + spacerWidth;
			
			if (currentFrame.size.height > maxHeight)
				maxHeight = currentFrame.size.height;
		}
	}
	
	private int normalColor()
	{
		return(_normalColor);
	}
	
	private int selectedColor()
	{
		return(_selectedColor);
	}
	
	private void setButtons(ArrayList buttons)
	{
		_buttons = buttons;
	}
	
	/**
	 * Assumes _buttons holds one button per item. The background is tinted with SRC_ATOP by
	 * selected or normal color. Before there are items there is nothing to tint; setItems tints
	 * the buttons it makes.
	 */
	private void updateButtonImages()
	{
		Button button;
		
		for (int i = 0; items() != null && i < items().size(); ++i) {
			button = (Button)_buttons.get(i);
			
			// Clearing first ensures the new tint replaces the previous filter instead of stacking
			// on it.
			button.getBackground().clearColorFilter();
			
			if (i == selectedItem())
				button.getBackground().setColorFilter(selectedColor(), PorterDuff.Mode.SRC_ATOP);
			else
				button.getBackground().setColorFilter(normalColor(), PorterDuff.Mode.SRC_ATOP);
			
			button.setHighlightColor(highlightedColor());
			button.invalidate();
		}
	}
	
	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvent)
	{
		em.addActionForControlEvents(target, action, controlEvent);
	}
	
	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvent)
	{
		em.removeActionForControlEvents(target, action, controlEvent);
	}
	
	public Integer selectedItem()
	{
		return(_selectedItem == null ? 0 : _selectedItem);
	}
	
	public void sendActionsForControlEvent(int controlEvent, Object sender)
	{
		em.sendActionsForControlEvents(controlEvent, sender);
	}
	
	@Override
	public void sendActionsForControlEvents(int controlEvents)
	{
		em.sendActionsForControlEvents(controlEvents, this);
	}
	
	public void setHighlightedColor(int highlightedColor)
	{
		if (highlightedColor != highlightedColor()) {
			_highlightedColor = highlightedColor;
			updateButtonImages();
		}
	}
	
	public void setItems(ArrayList items)
	{
		// The check compares references, so passing the same list instance again, even after
		// changing its contents, rebuilds nothing.
		if (items != _items) {
			Button button;
			int imgResID;
			
			if (_buttons != null) {
				// Detaches every old button from its parent before the list is dropped.
				for (int i = 0; i < _buttons.size(); ++i) {
					button = (Button)_buttons.get(i);
					((ViewGroup)button.getParent()).removeView(button);
				}
				
				setButtons(null);
			}
			
			_items = items;
			
			if (_items != null) {
				setButtons(new ArrayList());
				
				for (int i = 0; i < _items.size(); ++i) {
					button = new Button(getContext());
					
					// Each item must be an Integer resource id; any other type fails this cast.
					imgResID = (Integer)_items.get(i);
					button.setBackgroundResource(imgResID);
					
					// The bitmap is decoded only to read its natural size for the button's initial
					// frame.
					Bitmap img = BitmapFactory.decodeResource(getResources(), imgResID);
					
					button.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v)
						{
							buttonSelected(v);
						}
					});
					
					_buttons.add(button);
					ViewUtils.addSubview(this, button, new Rect(0, 0, img.getWidth(), img.getHeight()));
				}
			}
			
			// When items is null no buttons are created, so there is nothing to tint or lay out.
			if (_buttons != null) {
				updateButtonImages();
				layoutItems();
			}
		}
	}
	
	public void setNormalColor(int normalColor)
	{
		if (normalColor != normalColor()) {
			_normalColor = normalColor;
			updateButtonImages();
		}
	}
	
	public void setSelectedColor(int selectedColor)
	{
		if (selectedColor != selectedColor()) {
			_selectedColor = selectedColor;
			updateButtonImages();
		}
	}
	
	/**
	 * Comparisons use selectedItem(), so on a fresh control setSelectedItem(0) changes nothing and
	 * fires no event. Moving from 0 to 2 makes button 0 clickable again and button 2 unclickable,
	 * so tapping the selected segment cannot reselect it. The new index is stored without a range
	 * check, and an out-of-range index just disables no button.
	 */
	public void setSelectedItem(int selectedItem)
	{
		if (selectedItem != selectedItem()) {
			if (selectedItem() >= 0 && selectedItem() < _buttons.size())
				((Button)_buttons.get(selectedItem())).setClickable(true);
			
			_selectedItem = selectedItem;
			
			if (selectedItem() >= 0 && selectedItem() < _buttons.size())
				((Button)_buttons.get(selectedItem())).setClickable(false);
			
			updateButtonImages();
			sendActionsForControlEvents(2);
		}
	}
	
}
