/*
 * Builds a themed toolbar from the theme's icon list and keeps each item's visibility and enabled
 * state in step with overrides set at run time. resetIcons reads the theme, asks the providers for
 * drawables and labels, and gives each kept icon a menu item id equal to its position in icons;
 * the click listener uses that id to find the name again. setIconVisibleState and setIconValidity
 * record overrides in maps that survive resetIcons, then refresh just that icon through
 * updateItem. The providers are fixed at construction and are initialised with the toolbar before
 * the first resetIcons.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A toolbar whose navigation icon and icons are named by the theme keys <prefix>.NavigationIcon and
 * <prefix>.Icons, the prefix being the view's theme_prefix ("Toolbar" without one). Each icon is
 * served by the first provider that has a drawable for it. A click goes to the delegate first, then
 * to the providers in order.
 */
public class PPToolbar extends android.widget.Toolbar {
	/**
	 * Order matters here: providerFor picks the first provider with a drawable for an icon, and
	 * clicks and updateWithContext stop at the first provider that accepts.
	 */
	private final PPToolbarIconsProvider[] providers = { new PPToolbarIcons(), new PPToolbarURLActions() };
	// The icons on the menu, indexed by their item id
	private final ArrayList<String> icons = new ArrayList<String>();
	// States set by setIconVisibleState / setIconValidity; they override the providers' answers
	private final HashMap<String,Boolean> visibleStates = new HashMap<String,Boolean>();
	private final HashMap<String,Boolean> validities = new HashMap<String,Boolean>();
	private final String themePrefix;
	private String navigationIcon;
	private PPToolbarDelegate delegate;

	public PPToolbar(Context c, AttributeSet a) {
		super(c, a);
		TypedArray attributes = c.obtainStyledAttributes(a, R.styleable.View);
		String prefix = attributes.getString(R.styleable.View_theme_prefix);
		attributes.recycle();
		themePrefix = (prefix != null) ? prefix : "Toolbar";

		// NO_COLOR means the theme gives no background, so the background from the layout or style
		// stays.
		int bgColor = PPTheme.currentTheme().colorForKey(themePrefix + ".BackgroundColor");
		if (bgColor != PPColorUtils.NO_COLOR)
			setBackgroundColor(bgColor);

		// Providers are initialised before resetIcons runs at the end of the constructor, so they
		// can already answer iconResourceID for the first build.
		for (PPToolbarIconsProvider provider : providers)
			provider.init(this);

		setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iconClicked(navigationIcon);
			}
		});
		setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Item ids only come from resetIcons, where each id is the icon's index in icons,
				// so the lookup returns the icon's name.
				return iconClicked(icons.get(item.getItemId()));
			}
		});
		resetIcons();
	}

	/**
	 * A provider serves an icon when its iconResourceID is non-zero; null comes back for a null
	 * icon or one that no provider has.
	 */
	private PPToolbarIconsProvider providerFor(String icon) {
		if (icon != null) {
			for (PPToolbarIconsProvider provider : providers) {
				if (provider.iconResourceID(icon) != 0)
					return provider;
			}
		}
		return null;
	}

	/**
	 * An override wins over the provider: after setIconVisibleState("share", false) the item stays
	 * hidden whatever the provider says, until it is set true again.
	 */
	private boolean isVisible(String icon, PPToolbarIconsProvider provider) {
		Boolean visible = visibleStates.get(icon);
		return (visible != null) ? visible : provider.iconVisible(icon);
	}

	/**
	 * Icons are valid unless explicitly set invalid, so an icon with no entry is enabled.
	 */
	private boolean isValid(String icon) {
		Boolean valid = validities.get(icon);
		return valid == null || valid;
	}

	/**
	 * Without a text resource, the icon's own name becomes its label and content description.
	 */
	private String labelFor(String icon, PPToolbarIconsProvider provider) {
		int textID = provider.textResourceID(icon);
		return (textID != 0) ? getContext().getString(textID) : icon;
	}

	private PPStateDrawable drawableFor(String icon, PPToolbarIconsProvider provider) {
		PPTheme theme = PPTheme.currentTheme();
		// The tint is worked out by PPTheme.colorForBackgroundColor from the prefix's TintColor
		// and BackgroundColor entries, and goes with the normal and selected resources into the
		// PPStateDrawable.
		int tintColor = PPTheme.colorForBackgroundColor(theme.colorForKey(themePrefix + ".TintColor"), theme.colorForKey(themePrefix + ".BackgroundColor"));
		return new PPStateDrawable(provider.iconResourceID(icon), tintColor, provider.selectedIconResourceID(icon));
	}

	/**
	 * When no provider serves the navigation icon, or it is hidden, both the icon and its content
	 * description are cleared.
	 */
	private void updateNavigationIcon() {
		PPToolbarIconsProvider provider = providerFor(navigationIcon);
		boolean shown = provider != null && isVisible(navigationIcon, provider);
		setNavigationIcon(shown ? drawableFor(navigationIcon, provider) : null);
		setNavigationContentDescription(shown ? labelFor(navigationIcon, provider) : null);
	}

	/**
	 * An icon that is not on the menu can still be the navigation icon, so the menu step is
	 * skipped for it but the navigation step below still runs.
	 */
	private void updateItem(String icon) {
		int index = icons.indexOf(icon);
		if (index >= 0) {
			// findItem works with the index because resetIcons gives each item the id of its index
			// in icons.
			MenuItem item = getMenu().findItem(index);
			// providerFor is never null here, because resetIcons adds an icon to icons only when
			// it found a provider for it.
			item.setVisible(isVisible(icon, providerFor(icon)));
			item.setEnabled(isValid(icon));
		}
		if (icon.equals(navigationIcon))
			updateNavigationIcon();
	}

	/**
	 * Returns true when the click is consumed: the delegate gets first refusal, then the providers
	 * in order; a null icon (the theme gives no navigation icon) is ignored.
	 */
	private boolean iconClicked(String icon) {
		if (icon == null)
			return false;
		if (delegate != null && delegate.handleIconClick(icon))
			return true;
		for (PPToolbarIconsProvider provider : providers) {
			if (provider.handleClick(icon))
				return true;
		}
		return false;
	}

	public void setIconVisibleState(String icon, boolean visible) {
		// The override is kept across resetIcons, which clears only the menu and the icons list.
		visibleStates.put(icon, visible);
		updateItem(icon);
	}

	/** An invalid icon stays shown, disabled. */
	public void setIconValidity(String icon, boolean valid) {
		validities.put(icon, valid);
		updateItem(icon);
	}

	/** Rebuilds the navigation icon and the icons from the theme, with the states set so far. */
	public void resetIcons() {
		PPTheme theme = PPTheme.currentTheme();
		// The navigation icon is updated before the menu is rebuilt, and it keeps any override
		// already recorded for it.
		navigationIcon = (String)theme.entryForKey(themePrefix + ".NavigationIcon");
		updateNavigationIcon();

		Menu menu = getMenu();
		// Clearing the menu and icons together keeps item ids equal to indexes in icons.
		menu.clear();
		icons.clear();
		Object names = theme.entryForKey(themePrefix + ".Icons");
		// Anything but a List under .Icons leaves the menu empty.
		if (names instanceof List) {
			for (Object name : (List)names) {
				String icon = (String)name;
				PPToolbarIconsProvider provider = providerFor(icon);
				// An icon no provider serves is skipped without using an id, so ids stay
				// contiguous: for ["a", "x", "b"] with x unserved, a gets id 0 and b id 1.
				if (provider == null)
					continue;
				MenuItem item = menu.add(Menu.NONE, icons.size(), Menu.NONE, labelFor(icon, provider));
				item.setIcon(drawableFor(icon, provider));
				item.setShowAsAction(provider.iconAction(icon));
				// The icon goes into icons before updateItem, so indexOf finds it and the item
				// gets its visible and enabled state.
				icons.add(icon);
				updateItem(icon);
			}
		}
	}

	/** Gives the providers a context (such as "KGPagedDocControl") for an icon; true when one used it. */
	public boolean updateWithContext(String icon, Map payload) {
		// Stops at the first provider that accepts the context; the later ones never see it.
		for (PPToolbarIconsProvider provider : providers) {
			if (provider.updateWithContext(icon, payload))
				return true;
		}
		return false;
	}

	public void setDelegate(PPToolbarDelegate d) {
		delegate = d;
	}

	/**
	 * Sets the title in the theme's font and text colour for the prefix; without a text colour, in
	 * one readable on the toolbar's background (white when the theme gives none).
	 */
	public void setTitle(String t) {
		// The title views are styled after super.setTitle, so a title view set up by that call is
		// styled too; every TextView child gets the same style.
		super.setTitle(t);
		PPTheme theme = PPTheme.currentTheme();
		for (int i = 0; i < getChildCount(); ++i) {
			if (getChildAt(i) instanceof TextView)
				theme.styleTextViewWithName((TextView)getChildAt(i), themePrefix, 16, theme.colorForKey(themePrefix + ".BackgroundColor", Color.WHITE));
		}
	}
}
