/*
 * Maps built-in toolbar icon names to visibility, drawable and label resources, and to a few click
 * actions. Every lookup lowercases the name with the default locale and then switches on the
 * constants below, so "Home" and "HOME" both match "home". Unknown names fall through to false or
 * 0. Visibility depends on the shared PPConfig flags and the application delegate's scrapbook, and
 * clicks are passed to the delegate. The class holds no state of its own, so its methods can be
 * called in any order.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;

import java.util.Locale;
import java.util.Map;

public class PPToolbarIcons implements PPToolbarIconsProvider
{
	/**
	 * Names are matched only after lowercasing, so each constant must stay all lowercase or no
	 * switch can ever reach it.
	 */
	final public static String ICON_BACK					= "back";
	final public static String ICON_TABLE_OF_CONTENTS		= "tableofcontents";
	final public static String ICON_HOME					= "home";
	final public static String ICON_THUMBNAILS				= "thumbnails";
	public final static String ICON_SHARE					= "share";
	public final static String ICON_TEXTRESIZE				= "textresize";							
    public final static String ICON_SEARCH                  = "search";
    public final static String ICON_AUDIO                   = "audio";
    public final static String ICON_FILTERS                 = "filtermenu";
    public final static String ICON_GLOBALSEARCH            = "globalsearch";
	/**
	 * The private names are still matched by the switches below; other classes just cannot refer
	 * to them.
	 */
	private final static String ICON_REFRESH				= "refresh";
	private final static String ICON_SCRAPBOOK				= "scrapbook";
	public final static String ICON_SCRAPBOOK_TOGGLE		= "scrapbooktoggle";
	public final static String ICON_SCRAPBOOK_DIRECT_TOGGLE = "scrapbookdirecttoggle";
	private final static String ICON_SETTINGS				= "settings";
	private final static String ICON_ACCOUNT				= "account";
	public final static String ICON_UPDATE					= "update";
	public static final String ICON_ARCHIVE                 = "archive";
	private final static String ICON_EDIT					= "edit";
	private final static String ICON_DONE					= "done";
	public static final String ICON_NIGHTMODE_TOGGLE        = "nightmodetoggle";

	public final static String ICON_MEDIA_PREVIOUS			= "mediaprevious";   
	public final static String ICON_MEDIA_PLAY				= "mediaplay";
	public final static String ICON_MEDIA_NEXT				= "medianext";
	public final static String ICON_WISHLIST			    = "wishlist";
	public final static String ICON_DELETE				    = "delete";
	public final static String ICON_REORDER				    = "reorder";
    public final static String SHOW_NEVER				    = "never";
    public final static String SHOW_ALWAYS				    = "always";

	@Override
	public void init(PPToolbar toolbar) {}
	
	@Override
	public boolean iconVisible(String iconName)
	{
		// Because of the lowercasing, a layout that names "TableOfContents" still matches
		// ICON_TABLE_OF_CONTENTS instead of dropping through to the final return false.
		switch(iconName.toLowerCase(Locale.getDefault()))    
		{
		case ICON_BACK:				return true;
		case ICON_UPDATE:			return true;  
		case ICON_EDIT:				return true;   
		case ICON_DONE:				return true;  
		case ICON_HOME:				return true; 
		case ICON_SETTINGS:			return true; 
		case ICON_TABLE_OF_CONTENTS:return true;
		case ICON_THUMBNAILS:		return true;
		case ICON_SHARE:  			return true;

        // Search, night mode, text resize and wishlist each follow a single PPConfig switch that
        // is read on every call, so a changed config shows on the next query.
        case ICON_SEARCH:			return PPConfig.sharedConfig().enableSearch();

        // All three scrapbook icons share one rule: they are shown only when the delegate has a
        // scrapbook. The cast assumes Application.delegate() is an AppDelegate and throws
        // ClassCastException otherwise.
        case ICON_SCRAPBOOK_TOGGLE: return ((AppDelegate) Application.delegate()).scrapbook() != null;
		case ICON_SCRAPBOOK_DIRECT_TOGGLE: return ((AppDelegate) Application.delegate()).scrapbook() != null;
		case ICON_SCRAPBOOK:		return ((AppDelegate) Application.delegate()).scrapbook() != null;

		case  ICON_NIGHTMODE_TOGGLE: return PPConfig.sharedConfig().enableNightMode();
		
		// Refresh and archive exclude each other. With the document picker enabled, archive is
		// shown and refresh is hidden, and with it disabled the reverse holds.
		case ICON_REFRESH:			return !PPConfig.sharedConfig().enableDocPicker();
		case ICON_ARCHIVE:			return PPConfig.sharedConfig().enableDocPicker();
		case ICON_TEXTRESIZE:		return PPConfig.sharedConfig().enableTextResize();
		case ICON_AUDIO:			return true;
        case ICON_GLOBALSEARCH:     return true;

        case ICON_WISHLIST:         return PPConfig.sharedConfig().enableWishlist();
        case ICON_FILTERS:          return true;

        case ICON_DELETE:           return true;
		case ICON_REORDER:          return true;
        case ICON_ACCOUNT:
        {
            PPPurchasesManager manager = PPPurchasesManager.sharedManager();
            if (!manager.hasPugpigProviders() && manager.canBuySubscription()) {
                // the account icon stays hidden either way
            }
            return false;
        }

        // The stacked case labels share one result, so all three media controls are shown
        // together.
        case ICON_MEDIA_PLAY:
        case ICON_MEDIA_PREVIOUS:
        case ICON_MEDIA_NEXT:       return true;
		}
		// Any name not listed, for example a misspelt one, is hidden.
		return false;
	}
	
	@Override
	public int iconResourceID(String iconName)
	{
		// Null returns 0, the value this provider uses for "no drawable", and unknown names get
		// the same 0.
		if (iconName == null) return 0;
		
		switch(iconName.toLowerCase(Locale.getDefault()))
		{
        case ICON_BACK:				return R.drawable.back;
        case ICON_TABLE_OF_CONTENTS:return R.drawable.contents;
        case ICON_HOME:			    return R.drawable.home;
        case ICON_THUMBNAILS:		return R.drawable.thumbs;
        case ICON_SHARE:	    		return R.drawable.share;

        case ICON_TEXTRESIZE:       return R.drawable.textresize;
        case ICON_SEARCH:	    	return R.drawable.search;
        case ICON_GLOBALSEARCH:     return R.drawable.globalsearch;
        case ICON_AUDIO:			return R.drawable.audio;
        case ICON_FILTERS:         return R.drawable.filters;
        case ICON_NIGHTMODE_TOGGLE: return R.drawable.nightmodeenable;

        case ICON_SETTINGS:		    return R.drawable.settings;
        case ICON_REFRESH:		    return R.drawable.refresh;

        case ICON_SCRAPBOOK:		return R.drawable.scrapbook;
        // Both scrapbook toggles use the same save drawable; their selected look comes from
        // selectedIconResourceID.
        case ICON_SCRAPBOOK_TOGGLE: return R.drawable.save;
        case ICON_SCRAPBOOK_DIRECT_TOGGLE: return R.drawable.save;

        case ICON_ARCHIVE:          return R.drawable.archive;
        case ICON_ACCOUNT:			return R.drawable.account;
        // The update icon is drawn with the download drawable.
        case ICON_UPDATE:			return R.drawable.download;

        case ICON_REORDER:			return R.drawable.reorder;
        case ICON_EDIT:				return R.drawable.edit;
        case ICON_DONE:				return R.drawable.done;

        case ICON_MEDIA_PREVIOUS:	return R.drawable.skipprevious;
        case ICON_MEDIA_PLAY:		return R.drawable.play;
        case ICON_MEDIA_NEXT:		return R.drawable.skipnext;

        case ICON_WISHLIST:			return R.drawable.wishlist;
        case ICON_DELETE:			return R.drawable.trash;

        }
		
		return 0;
	}
	
	/**
	 * Gives the drawable for an icon's alternate, toggled state, or 0 when the icon has none. For
	 * example, "mediaplay" switches from play to pause, and "edit" and "reorder" both switch to
	 * the done drawable.
	 */
	@Override
	public int selectedIconResourceID(String iconName)
	{
		if (iconName == null) return 0;
		
		switch(iconName.toLowerCase(Locale.getDefault()))    
		{
		case ICON_SCRAPBOOK_TOGGLE: return R.drawable.saved;
		case ICON_SCRAPBOOK_DIRECT_TOGGLE: return R.drawable.saved;
		
		case ICON_MEDIA_PLAY:		return R.drawable.pause;
		case ICON_EDIT:		return R.drawable.done;
		case ICON_REORDER:		return R.drawable.done;
		// Night mode pairs nightmodeenable in iconResourceID with nightmodedisable here.
		case ICON_NIGHTMODE_TOGGLE:		return R.drawable.nightmodedisable;
		}
		
		return 0;
	}
	
	/**
	 * Returns the string resource for an icon's label; null and names without a label get 0.
	 */
	@Override
	public int textResourceID(String iconName)
	{
		if (iconName == null) return 0;
		
		switch(iconName.toLowerCase(Locale.getDefault()))
		{
        case ICON_BACK:				return R.string.pugpig_toolbar_icon_back;
        case ICON_TABLE_OF_CONTENTS:return R.string.pugpig_toolbar_icon_tableofcontents;
        case ICON_HOME:			    return R.string.pugpig_toolbar_icon_home;
        case ICON_SHARE:			return R.string.pugpig_toolbar_icon_share;
        case ICON_THUMBNAILS:		return R.string.pugpig_toolbar_icon_thumbnails;

        case ICON_SEARCH:			return R.string.pugpig_toolbar_icon_search;
        case ICON_GLOBALSEARCH:     return R.string.pugpig_toolbar_icon_globalsearch;
        case ICON_TEXTRESIZE:		return R.string.pugpig_toolbar_icon_textresize;
        case ICON_AUDIO:			return R.string.pugpig_toolbar_icon_audio;

        case ICON_SETTINGS:			return R.string.pugpig_toolbar_icon_settings;
        case ICON_REFRESH:			return R.string.pugpig_toolbar_icon_refresh;

        case ICON_SCRAPBOOK:		return R.string.pugpig_toolbar_icon_scrapbook;
        case ICON_SCRAPBOOK_TOGGLE:	return R.string.pugpig_toolbar_icon_scrapbook_item;
        case ICON_SCRAPBOOK_DIRECT_TOGGLE:	return R.string.pugpig_toolbar_icon_scrapbook_item;
        case ICON_NIGHTMODE_TOGGLE:	return R.string.pugpig_toolbar_icon_nightmode;

        case ICON_ARCHIVE:          return R.string.pugpig_toolbar_icon_archive;
        case ICON_ACCOUNT:			return R.string.pugpig_toolbar_icon_account;
        case ICON_UPDATE:			return R.string.pugpig_toolbar_icon_update;

        case ICON_REORDER:			return R.string.pugpig_toolbar_icon_reorder;
        case ICON_EDIT:				return R.string.pugpig_toolbar_icon_edit;
        case ICON_DONE:				return R.string.pugpig_toolbar_icon_done;

        case ICON_MEDIA_PREVIOUS:	return R.string.pugpig_toolbar_icon_media_previous;
        case ICON_MEDIA_PLAY:		return R.string.pugpig_toolbar_icon_media_play;
        case ICON_MEDIA_NEXT:		return R.string.pugpig_toolbar_icon_media_next;

        case ICON_WISHLIST:         return R.string.pugpig_toolbar_icon_wishlist;
        case ICON_DELETE:           return R.string.pugpig_toolbar_icon_delete;
        case ICON_FILTERS:          return R.string.pugpig_toolbar_icon_filtermenu;

		}
		
		return 0;
	}
	

    /**
     * Passes the work to PPToolbarIconsHelper, the same helper PPToolbarURLActions calls, so both
     * providers turn names into actions alike.
     */
    @Override
    public int iconAction(String icon) {
        return PPToolbarIconsHelper.iconAction(icon);
    }

	/**
	 * Only home, refresh, settings, account and scrapbook act here, and each returns what the
	 * matching AppDelegate method returns. Any other name, or null, gives false.
	 */
	@Override
	public boolean handleClick(String actionIdentifier)
	{
		if (actionIdentifier == null) return false;
		
		switch(actionIdentifier.toLowerCase(Locale.getDefault()))
		{
		case ICON_HOME:				return ((AppDelegate) Application.delegate()).returnToDocumentPicker();
		case ICON_REFRESH:			return ((AppDelegate) Application.delegate()).updateCurrentDocument();
		case ICON_SETTINGS:			return ((AppDelegate) Application.delegate()).showSettings();

        case ICON_ACCOUNT:			return ((AppDelegate) Application.delegate()).showAccount();

        case ICON_SCRAPBOOK:		return ((AppDelegate) Application.delegate()).openScrapbook();
		}
		
		return false;
	}
	
	/**
	 * No icon in this set reacts to context, so the payload is ignored and the result is always
	 * false.
	 */
	@Override
	public boolean updateWithContext(String actionIdentifier, Map payload)
	{
		return false;
	}
}
