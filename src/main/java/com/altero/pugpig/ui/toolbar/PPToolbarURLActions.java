/*
 * Provides toolbar icons whose whole ID is an openlink(...) property string, parsing each ID once
 * into an IconDetails entry cached under that ID. Every provider method first goes through
 * isInitialised, which checks the form and parses on demand, so the first query of any kind fills
 * the cache. A click opens the parsed URL. Icons marked requirescontent are shown or hidden
 * through the toolbar given to init, so init must run before updateWithContext.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

// Toolbar icons of the form openlink(...) that open a link
public class PPToolbarURLActions implements PPToolbarIconsProvider
{
	/**
	 * Keyed by the full icon ID, brackets included; entries are never removed.
	 */
	private final HashMap<String,IconDetails> instances = new HashMap<String,IconDetails>();
	private PPToolbar toolbar;
	
	private static final String prefixForOpenLink = "openlink(";
	
	private class IconDetails
	{
		public URL url					= null;
		public int iconResourceID		= 0;
		public int textResourceID		= 0;
		public boolean requiresContent	= false;
	}
	
	/**
	 * Returns true for any well-formed ID and parses it into instances the first time it is seen;
	 * malformed IDs are never cached.
	 */
	private boolean isInitialised(String iconID)
	{
		if (isSupported(iconID))
		{
			// already done
			if (instances.containsKey(iconID)) return true;
			
			// parse it and make entry
			Dictionary parsed = 
					PPStringUtils.dictionaryFromPugpigPropertyString(iconID.substring(prefixForOpenLink.length(), iconID.length() - 1));
						
			// Parsed from the text between the brackets: "openlink(abc)", of length 13, gives
			// substring(9, 12), which is "abc".
			IconDetails details = new IconDetails();
			details.url				= URLUtils.URLWithString((String)parsed.objectForKey("url"));
			details.textResourceID	= PPTheme.getResourceID((String)parsed.objectForKey("localisable_string"), "string");
			details.iconResourceID	= PPTheme.getResourceID((String)parsed.objectForKey("icon"), "drawable");

			String requiresContentValue				= (String)parsed.objectForKey("requirescontent");
			// Only "yes", in any letter case, sets the flag; a missing key or any other value
			// leaves it false.
			details.requiresContent					= requiresContentValue != null && requiresContentValue.equalsIgnoreCase("yes");

			instances.put(iconID, details);
			return true;
		}
		
		return false;
	}
	
	private static boolean isSupported(String iconID)
	{
		// Needing both ends guarantees a length of at least 10, so the later substring never ends
		// before it starts; "openlink()" passes with an empty body.
		return iconID != null && iconID.startsWith(prefixForOpenLink) && iconID.endsWith(")");
	}

	// ### PPToolbarIconsProvider Methods ###
	@Override
	public void init(PPToolbar toolbar) {
		this.toolbar = toolbar;
	}

	@Override
	public int iconAction(String icon)
	{
        return PPToolbarIconsHelper.iconAction(icon);
	}
	
	@Override
	public boolean iconVisible(String iconID)
    {
        // Every well-formed openlink ID starts out visible; later changes come only from
        // updateWithContext.
        return isInitialised(iconID);
    }

	@Override
	public boolean handleClick(String iconID)
	{
		// Open / Launch
		if (isInitialised(iconID))
		{
			IconDetails icon = instances.get(iconID);
			PPBrowserHelper.openURL(icon.url);
			return true;
		}
		
		return false;
	}
	
	@Override
	public int iconResourceID(String iconID)
	{
		return isInitialised(iconID) ? instances.get(iconID).iconResourceID : 0;
	}

	@Override
	public int selectedIconResourceID(String iconID)
	{
		// Link icons have no selected state.
		return 0;
	}
	
	@Override
	public int textResourceID(String iconID)
	{
        return isInitialised(iconID) ? instances.get(iconID).textResourceID : 0;
	}
	
	@Override
	public boolean updateWithContext(String iconID, Map payload)
	{
		if (isInitialised(iconID))
		{
			if (instances.get(iconID).requiresContent)
			{
				PagedDocControlEx pagedDocControl = ((PagedDocControlEx)payload.get("KGPagedDocControl"));
				// The icon is hidden when the payload holds no paged doc control under
				// "KGPagedDocControl", when that control has no data source, or when the source
				// has zero pages.
				boolean hidden = pagedDocControl == null || pagedDocControl.dataSource() == null || pagedDocControl.dataSource().numberOfPages() == 0;
				toolbar.setIconVisibleState(iconID, !hidden);
				return true;
			}
		}
		
		return false;
	}
}
