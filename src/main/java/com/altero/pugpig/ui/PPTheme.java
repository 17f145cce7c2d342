/*
 * Holds the app's visual theme as one shared instance, created lazily: it loads a property list
 * named Theme from a path supplied by PPDynamicBundleManager, or else from the packaged assets,
 * and answers typed lookups by theme key (colors, fonts, sizes, booleans, images, orientation).
 * Each lookup tries the key with a ~phone or ~tablet suffix, then the plain key, then walks the
 * static keysMap fallback chain recursively, so a specific key can inherit from a general one.
 * Parsed colors and built fonts are cached per key, and both caches are replaced whenever a
 * different theme URL is loaded. Sizes become pixels by multiplying by screen density, a device
 * factor (1 on tablets, 0.75 on phones) and the theme's FontScale. Static and instance styling
 * helpers then push these values onto buttons, text views, edit texts, image views, HTML strings,
 * search controls, sound players and the fullscreen image viewer.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers reach the theme through currentTheme(), so they all share one themeDict and one
 * pair of caches. Instance helpers such as styleButtonWithName work on whichever instance they are
 * called on, which in practice is the shared one.
 */
public class PPTheme {

    /**
     * Multiplier read from the theme's "FontScale" entry each time setThemeDict loads a new URL,
     * defaulting to 1.0. fontSizeForKey applies it to every themed font size, and styleHtmlString
     * divides by it again when it converts pixel sizes back to CSS pixels.
     */
    private float fontScale = 1.0f;
    /**
     * Created on the first currentTheme() call and kept for the life of the process. reloadTheme
     * re-runs init on this same object rather than replacing it, so references that callers hold
     * stay valid.
     */
    private static PPTheme sharedInstance;
    /**
     * Root dictionary of the loaded property list. Only setThemeDict assigns it, and it
     * substitutes a four-color dictionary when the list cannot be parsed. Every lookup in
     * entryForKey and registerContentFonts reads from it.
     */
    private Dictionary themeDict;
    /**
     * Maps a theme key to its resolved Integer color, and stores NO_COLOR for keys that resolve to
     * nothing. setThemeDict replaces it with an empty Dictionary before the new theme is assigned,
     * so colors from an earlier theme are never served.
     */
    private Dictionary colorCache;
    /**
     * Maps a tag of the form "key:size" to a built Font, so one key asked for at two default sizes
     * gets two entries. It is reset together with colorCache in setThemeDict.
     */
    private Dictionary fontCache;
    /**
     * URL of the list currently loaded. setThemeDict compares against it and skips all work for an
     * unchanged URL, so reloading the same file keeps both caches intact.
     */
    private URL themeURL;
    /**
     * Boxed so that null can mean "not yet computed". displayDensity() fills it once a Context
     * exists and nothing ever clears it, so a theme reload keeps the first value.
     */
    private Float displayDensity;
    /**
     * Device size factor, filled on first use with 1 for tablets and 0.75 for phones. Like
     * displayDensity it is never reset.
     */
    private Float displayScale;

    /**
     * Unscaled fallback size. After fontSizeForKey it becomes pixels: on a phone with density 2
     * and FontScale 1 it turns into 16 × 2 × 0.75 = 24 px.
     */
    private static final float DEFAULT_FONT_SIZE = 16.0f;

    // Maps each theme key to the keys it falls back to, in order
    private static final Dictionary keysMap = dictionaryFromKeysAndObjects(new Object[] {

            "FontScale", new String[] { },

            //
            // Buttons
            "PrimaryButton.BackgroundColor", new String[] { "ButtonColor", "PrimaryColor" },
            "PrimaryButton.Font", new String[] { "BoldFontName" },
            "PrimaryButton.OutlineColor", new String[] { "ButtonColor", "PrimaryColor" },
            "PrimaryButton.AllCaps", new String[] { },

            "SecondaryButton.OutlineColor", new String[] { "ButtonColor", "PrimaryColor" },
            "SecondaryButton.Font", new String[] { "BoldFontName" },
            "SecondaryButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

            //
            // Toolbars
            "LockOrientation", new String[] {},
            "Toolbar.NavigationIcon", new String[] { },
            "Toolbar.Icons", new String[] { },
            "Toolbar.BackgroundColor", new String[] { "ToolbarColor" },
            "Toolbar.TintColor", new String[] {"SecondaryColor"},
            "Toolbar.TextColor", new String[] { },
            "Toolbar.Font", new String[] {"BoldFontName"},
            "Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.TintColor"},

            //
            // ScrapbookOverlay
            "ScrapbookOverlay.TextColor", new String[] { },
            "ScrapbookOverlay.Font", new String[] { "FontName" },
            "ScrapbookOverlay.FontSize", new String[] { },

            //
            // Feeds
            "Feeds.BackgroundImage.Landscape", new String[] {"Feeds.BackgroundImage", "BackgroundImage"},
            "Feeds.BackgroundImage.Portrait", new String[] {"Feeds.BackgroundImage", "BackgroundImage"},
            "Feeds.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
            "Feeds.Title.TextColor", new String[] { "Feeds.TextColor" },
            "Feeds.Title.Font", new String[] { "FontName" },
            "Feeds.Title.FontSize", new String[] { },
            "Feeds.List.TextColor", new String[] { "SecondaryColor" },
            "Feeds.List.BackgroundColor", new String[] { },
            "Feeds.List.SelectionTextColor", new String[] { "PrimaryColor" },
            "Feeds.List.SelectionBackgroundColor", new String[] { },
            "Feeds.List.Font", new String[] { "BoldFontName" },
            "Feeds.List.FontSize", new String[] { },
            "Feeds.List.NumberOfLines", new String[] { },

            //
            // Loading
            //
            "Splash.LockOrientation", new String[] {"LockOrientation"},
            "Loading.ProgressMessage.TextColor", new String[] { "PrimaryColor" },
            "Loading.ProgressMessage.Font", new String[] { "FontName" },
            "Loading.ProgressMessage.FontSize", new String[] { },
            "Loading.ProgressBarColor", new String[] { "PrimaryButton.BackgroundColor" },

            // Splash
            "Splash.ProgressMessage.TextColor", new String[] { "Loading.ProgressMessage.TextColor" },
            "Splash.ProgressMessage.Font", new String[] { "Loading.ProgressMessage.Font" },
            "Splash.ProgressMessage.FontSize", new String[] { "Loading.ProgressMessage.FontSize" },
            "Splash.ProgressBarColor", new String[] {"Loading.ProgressBarColor"},

            //
            // Picker
            //

            "Picker.LockOrientation", new String[] {"LockOrientation"},
            "Picker.VerticalLayout", new String[] { },
            "Picker.BackgroundImage", new String[] { "BackgroundImage" },
            "Picker.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
            "Picker.IconColor", new String[] { "SecondaryColor" },
            "Picker.Description.TextColor", new String[] { "Picker.TextColor" },
            "Picker.Description.Font", new String[] { "FontName" },
            "Picker.Description.FontSize", new String[] { },
            "Picker.EditionLabel.TextColor", new String[] { "Picker.TextColor" },
            "Picker.EditionLabel.Font", new String[] { "FontName" },
            "Picker.EditionLabel.FontSize", new String[] { },
            "Picker.HeroStatusLabel.BackgroundColor", new String[] { "Picker.EditionStatusLabel.BackgroundColor" },
            "Picker.HeroStatusLabel.TextColor", new String[] { "Picker.EditionStatusLabel.TextColor" },
            "Picker.EditionStatusLabel.BackgroundColor", new String[] { "PrimaryColor" },
            "Picker.EditionStatusLabel.TextColor", new String[] { },
            "Picker.EditionStatusLabel.Font", new String[] { "BoldFontName" },
            "Picker.EditionStatusLabel.FontSize", new String[] { },

            // Buttons
            "Picker.ActionButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "Picker.ActionButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "Picker.ActionButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "Picker.ActionButton.Font", new String[] { "PrimaryButton.Font" },
            "Picker.SubscribeButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
            "Picker.SubscribeButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
            "Picker.SubscribeButton.TextColor", new String[] { "SecondaryButton.TextColor" },
            "Picker.SubscribeButton.Font", new String[] { "SecondaryButton.Font" },

            // Search bar
            "Picker.GlobalSearch.BackgroundColor", new String[] { "Picker.BackgroundColor" },
            "Picker.GlobalSearch.TextColor", new String[] { "Picker.TextColor" },
            "Picker.GlobalSearch.Font", new String[] { "FontName" },
            "Picker.GlobalSearch.FontSize", new String[] { },

            // No documents
            "Picker.NoDocumentsLabel.Font", new String[] { "FontName" },
            "Picker.NoDocumentsLabel.FontSize", new String[] { },

            // Toolbar
            "Picker.Toolbar.NavigationIcon", new String[] { },
            "Picker.Toolbar.Icons", new String[] { },
            "Picker.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
            "Picker.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },
            "Picker.Toolbar.TextColor", new String[] { "Toolbar.TextColor" },
            "Picker.Toolbar.Font", new String[] { "Toolbar.Font" },
            "Picker.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },
            "Picker.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},

            // Filters toolbar
            "Picker.Filters.Toolbar.NavigationIcon", new String[] { },
            "Picker.Filters.Toolbar.Icons", new String[] { },
            "Picker.Filters.Toolbar.BackgroundColor", new String[] { "Settings.Toolbar.BackgroundColor" },
            "Picker.Filters.Toolbar.TintColor", new String[] { "Settings.Toolbar.TintColor" },
            "Picker.Filters.Toolbar.TextColor", new String[] { "Settings.Toolbar.TextColor" },
            "Picker.Filters.Toolbar.Font", new String[] { "Settings.Toolbar.Font" },
            "Picker.Filters.Toolbar.FontSize", new String[] { "Settings.Toolbar.FontSize" },
            "Picker.Filters.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},

            // Filters
            "Picker.Filters.TextColor", new String[] { "Settings.Menu.TextColor" },
            "Picker.Filters.BackgroundColor", new String[] { "Settings.BackgroundColor" },
            "Picker.Filters.SelectionTextColor", new String[] { "Settings.SelectionTextColor" },
            "Picker.Filters.SelectionBackgroundColor", new String[] { "Settings.SelectionBackgroundColor" },
            "Picker.Filters.Font", new String[] { "BoldFontName" },
            "Picker.Filters.FontSize", new String[] { },


            //
            // Document
            //

            // Background
            "Document.LockOrientation", new String[] { "LockOrientation" },
            "Document.BackgroundImage", new String[] { "BackgroundImage" },
            "Document.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
            "Document.TextColor", new String[] {},
            "Document.Page.BackgroundColor", new String[] {},
            "Document.Page.DarkBackgroundColor", new String[] {},

            // Toolbar
            "Document.Toolbar.NavigationIcon", new String[] { },
            "Document.Toolbar.Icons", new String[] { },
            "Document.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
            "Document.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },
            "Document.Toolbar.TextColor", new String[] { "Toolbar.TextColor" },
            "Document.Toolbar.Font", new String[] { "Toolbar.Font" },
            "Document.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },
            "Document.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },
            "Document.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},

            // Document Labels
            "Document.TitleLabel.TextColor", new String[] { "Document.TextColor" },
            "Document.TitleLabel.Font", new String[] { "BoldFontName" },
            "Document.TitleLabel.FontSize", new String[] { },
            "Document.DateLabel.TextColor", new String[] { "Document.TextColor" },
            "Document.DateLabel.Font", new String[] { "BoldFontName" },
            "Document.DateLabel.FontSize", new String[] { },
            "Document.PageTitleLabel.TextColor", new String[] { "Document.TextColor" },
            "Document.PageTitleLabel.Font", new String[] { "BoldFontName" },
            "Document.PageTitleLabel.FontSize", new String[] { },
            "Document.DescriptionLabel.TextColor", new String[] { "Document.TextColor" },
            "Document.DescriptionLabel.Font", new String[] { "FontName" },
            "Document.DescriptionLabel.FontSize", new String[] { },
            "Document.DownloadSizeLabel.TextColor", new String[] { "Document.TextColor", "PrimaryColor" },
            "Document.DownloadSizeLabel.Font", new String[] { "FontName" },
            "Document.DownloadSizeLabel.FontSize", new String[] { },

            // Scrapbook Overlay
            "Document.ScrapbookOverlay.TextColor", new String[] { "ScrapbookOverlay.TextColor" },
            "Document.ScrapbookOverlay.Font", new String[] { "ScrapbookOverlay.Font" },
            "Document.ScrapbookOverlay.FontSize", new String[] { "ScrapbookOverlay.FontSize" },

            // Icons
            "Document.IconColor", new String[] { "SecondaryColor" },

            // Search
            "Document.SearchControl.HighlightColor", new String[] { "Document.SearchControl.SelectionBackgroundColor" },
            "Document.SearchControl.BackgroundColor", new String[] { "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
            "Document.SearchControl.SelectionBackgroundColor", new String[] { "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor" },
            "Document.SearchControl.ShowTitle", new String[] { "SearchControl.ShowTitle" },
            "Document.SearchControl.Title.NumberOfLines", new String[] { "SearchControl.Title.NumberOfLines" },
            "Document.SearchControl.Title.TextColor", new String[] { "Document.SearchControl.TextColor" },
            "Document.SearchControl.Title.SelectionTextColor", new String[] { "Document.SearchControl.SelectionTextColor" },
            "Document.SearchControl.NumberOfLines", new String[] { "SearchControl.NumberOfLines" },
            "Document.SearchControl.TextColor", new String[] { "Document.Popovers.TextColor" },
            "Document.SearchControl.SelectionTextColor", new String[] { "Document.Popovers.SelectionTextColor" },

            // Sounds
            "Document.SoundPlayer.BackgroundColor", new String[] { "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
            "Document.SoundPlayer.ActivePageBackgroundColor", new String[] { "SecondaryBackgroundColor" },
            "Document.SoundPlayer.SelectionBackgroundColor", new String[] { "SelectionBackgroundColor" },
            "Document.SoundPlayer.TextColor", new String[] { "Document.Popovers.TextColor" },
            "Document.SoundPlayer.ActivePageTextColor", new String[] { },
            "Document.SoundPlayer.TitleLabel.Font", new String[] { "FontName" },
            "Document.SoundPlayer.TitleLabel.TextColor", new String[] { "Document.SoundPlayer.TextColor" },
            "Document.SoundPlayer.TitleLabel.SelectionTextColor", new String[] { "Document.Popovers.SelectionTextColor" },
            "Document.SoundPlayer.ArtistLabel.Font", new String[] { "FontName" },
            "Document.SoundPlayer.ArtistLabel.TextColor", new String[] { "Document.SoundPlayer.TextColor" },
            "Document.SoundPlayer.ArtistLabel.SelectionTextColor", new String[] { "Document.Popovers.SelectionTextColor" },
            "Document.SoundPlayer.PlayingAnimationColor", new String[] {},

            // Buttons
            "Document.ActionButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "Document.ActionButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "Document.ActionButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "Document.ActionButton.Font", new String[] { "PrimaryButton.Font" },
            "Document.ActionButton.FontSize", new String[] { "PrimaryButton.FontSize" },
            "Document.ActionButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

            "Document.PreviewButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
            "Document.PreviewButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
            "Document.PreviewButton.TextColor", new String[] { "SecondaryButton.TextColor" },
            "Document.PreviewButton.Font", new String[] { "SecondaryButton.Font" },
            "Document.PreviewButton.FontSize", new String[] { "SecondaryButton.FontSize" },
            "Document.PreviewButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },

            "Document.SubscribeButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
            "Document.SubscribeButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
            "Document.SubscribeButton.TextColor", new String[] { "SecondaryButton.TextColor" },
            "Document.SubscribeButton.Font", new String[] { "SecondaryButton.Font" },
            "Document.SubscribeButton.FontSize", new String[] { "SecondaryButton.FontSize" },
            "Document.SubscribeButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },

            "Document.ArchiveButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
            "Document.ArchiveButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
            "Document.ArchiveButton.TextColor", new String[] { "SecondaryButton.TextColor" },
            "Document.ArchiveButton.Font", new String[] { "SecondaryButton.Font" },
            "Document.ArchiveButton.FontSize", new String[] { "SecondaryButton.FontSize" },
            "Document.ArchiveButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },

            "Document.CancelButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
            "Document.CancelButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
            "Document.CancelButton.TextColor", new String[] { "SecondaryButton.TextColor" },
            "Document.CancelButton.Font", new String[] { "SecondaryButton.Font" },
            "Document.CancelButton.FontSize", new String[] { "SecondaryButton.FontSize" },
            "Document.CancelButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },

            "Document.LoginButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
            "Document.LoginButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
            "Document.LoginButton.TextColor", new String[] { "SecondaryButton.TextColor" },
            "Document.LoginButton.Font", new String[] { "SecondaryButton.Font" },
            "Document.LoginButton.FontSize", new String[] { "SecondaryButton.FontSize" },
            "Document.LoginButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },

            //
            // Scrapbook
            //

            "Scrapbook.LockOrientation", new String[] { "LockOrientation" },

            // Image background
            "Scrapbook.BackgroundImage", new String[] { "Document.BackgroundImage" },
            "Scrapbook.BackgroundColor", new String[] { "Document.BackgroundColor" },
            "Scrapbook.Page.BackgroundColor", new String[] { "Document.Page.BackgroundColor" },
            "Scrapbook.Page.DarkBackgroundColor", new String[] { "Document.Page.DarkBackgroundColor" },
            "Scrapbook.TextColor", new String[] {},

            // Toolbar
            // TODO: do these really need to be separate from document ones?
            "Scrapbook.Toolbar.NavigationIcon", new String[] { "Document.Toolbar.NavigationIcon" },
            "Scrapbook.Toolbar.Icons", new String[] { "Document.Toolbar.Icons" },
            "Scrapbook.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
            "Scrapbook.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },
            "Scrapbook.Toolbar.TextColor", new String[] { "Toolbar.TextColor" },
            "Scrapbook.Toolbar.Font", new String[] { "Toolbar.Font" },
            "Scrapbook.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },
            "Scrapbook.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},

            // Labels
            "Scrapbook.TitleLabel.TextColor", new String[] { "Scrapbook.TextColor", "Document.TitleLabel.TextColor" },
            "Scrapbook.TitleLabel.Font", new String[] { "BoldFontName" },
            "Scrapbook.TitleLabel.FontSize", new String[] { },
            "Scrapbook.DateLabel.TextColor", new String[] { "Scrapbook.TextColor", "Document.DateLabel.TextColor" },
            "Scrapbook.DateLabel.Font", new String[] { "Document.DateLabel.Font" },
            "Scrapbook.DateLabel.FontSize", new String[] { "Document.DateLabel.FontSize" },
            "Scrapbook.PageTitleLabel.TextColor", new String[] { "Scrapbook.TextColor", "Document.PageTitleLabel.TextColor" },
            "Scrapbook.PageTitleLabel.Font", new String[] { "Document.PageTitleLabel.Font" },
            "Scrapbook.PageTitleLabel.FontSize", new String[] { "Document.PageTitleLabel.FontSize" },
            "Scrapbook.DescriptionLabel.TextColor", new String[] { "Scrapbook.TextColor", "Document.DescriptionLabel.TextColor" },
            "Scrapbook.DescriptionLabel.Font", new String[] { "Document.DescriptionLabel.Font" },
            "Scrapbook.DescriptionLabel.FontSize", new String[] { "Document.DescriptionLabel.FontSize" },

            "Scrapbook.IconColor", new String[] { "Document.IconColor" },

            // Search
            "Scrapbook.SearchControl.HighlightColor", new String[] { "Scrapbook.SearchControl.SelectionBackgroundColor" },
            "Scrapbook.SearchControl.BackgroundColor", new String[] { "Scrapbook.Popovers.BackgroundColor", "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
            "Scrapbook.SearchControl.SelectionBackgroundColor", new String[] { "Scrapbook.Popovers.SelectionBackgroundColor", "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor" },
            "Scrapbook.SearchControl.ShowTitle", new String[] { "SearchControl.ShowTitle" },
            "Scrapbook.SearchControl.Title.NumberOfLines", new String[] { "SearchControl.Title.NumberOfLines" },
            "Scrapbook.SearchControl.Title.TextColor", new String[] { "Scrapbook.SearchControl.TextColor" },
            "Scrapbook.SearchControl.Title.SelectionTextColor", new String[] { "Scrapbook.SearchControl.SelectionTextColor" },
            "Scrapbook.SearchControl.NumberOfLines", new String[] { "SearchControl.NumberOfLines" },
            "Scrapbook.SearchControl.TextColor", new String[] { "Scrapbook.Popovers.TextColor", "Document.Popovers.TextColor" },
            "Scrapbook.SearchControl.SelectionTextColor", new String[] { "Scrapbook.Popovers.SelectionTextColor", "Document.Popovers.SelectionTextColor" },
            "Scrapbook.SearchControl.ShowTitle", new String[] { "SearchControl.ShowTitle" },


            //
            // Table of contents
            //

            "TableOfContents.BackgroundColor", new String[] { "SecondaryBackgroundColor" },
            "TableOfContents.BorderColor", new String[] { "SecondaryBackgroundColor" },
            "TableOfContents.BorderWidth", new String[] { },
            "TableOfContents.ShowSectionHeaders", new String[] { },

            "TableOfContents.Article.BackgroundColor", new String[] { "TableOfContents.BackgroundColor", "SecondaryBackgroundColor" },
            "TableOfContents.Section.BackgroundColor", new String[] { "TableOfContents.BackgroundColor", "SecondaryBackgroundColor" },
            "TableOfContents.Article.TextColor", new String[] { "TableOfContents.TextColor" },
            "TableOfContents.Section.TextColor", new String[] { "TableOfContents.TextColor" },
            "TableOfContents.ArticleRow.BackgroundColor", new String[] { "TableOfContents.BackgroundColor" },
            "TableOfContents.Article.Font", new String[] { "FontName" },
            "TableOfContents.Article.FontSize", new String[] { },
            "TableOfContents.Article.NumberOfLines", new String[] { },
            "TableOfContents.Section.Font", new String[] { "BoldFontName" },
            "TableOfContents.Section.FontSize", new String[] { },
            "TableOfContents.SelectionBackgroundColor", new String[] { "SelectionBackgroundColor" },
            "TableOfContents.SelectionTextColor", new String[] { "SelectionTextColor" },

            // Header
            "TableOfContents.Header.BackgroundColor", new String[] { "TableOfContents.BackgroundColor", "SecondaryBackgroundColor" },
            "TableOfContents.Header.TextColor", new String[] { "TableOfContents.TextColor" },
            "TableOfContents.Header.Font", new String[] { "BoldFontName" },
            "TableOfContents.Header.FontSize", new String[] { },

            // Timeline defaulting
            "TableOfContents.Timeline.BackgroundColor", new String[] { "TableOfContents.BackgroundColor" },
            "TableOfContents.Timeline.BorderWidth", new String[] { "TableOfContents.BorderWidth" },
            "TableOfContents.Timeline.BorderColor", new String[] { "TableOfContents.BorderColor" },
            "TableOfContents.Timeline.Spacing", new String[] { "TableOfContents.Spacing" },
            "TableOfContents.Timeline.Section.Font", new String[] { "TableOfContents.Section.Font" },
            "TableOfContents.Timeline.Section.FontSize", new String[] { "TableOfContents.Section.FontSize" },
            "TableOfContents.Timeline.Section.TextColor", new String[] { "TableOfContents.Section.TextColor" },
            "TableOfContents.Timeline.Section.BackgroundColor", new String[] { "TableOfContents.Section.BackgroundColor" },
            "TableOfContents.Timeline.Article.Font", new String[] { "TableOfContents.Article.Font" },
            "TableOfContents.Timeline.Article.FontSize", new String[] { "TableOfContents.Article.FontSize" },
            "TableOfContents.Timeline.Article.TextColor", new String[] { "TableOfContents.Article.TextColor" },
            "TableOfContents.Timeline.Article.BackgroundColor", new String[] { "TableOfContents.Article.BackgroundColor" },
            "TableOfContents.Timeline.Timestamp.Font", new String[] { "TableOfContents.Section.Font" },
            "TableOfContents.Timeline.Timestamp.FontSize", new String[] { "TableOfContents.Section.FontSize" },
            "TableOfContents.Timeline.Timestamp.TextColor", new String[] { "TableOfContents.Section.TextColor" },
            "TableOfContents.Timeline.Timestamp.BackgroundColor", new String[] { "TableOfContents.Section.BackgroundColor" },
            "TableOfContents.Timeline.Selection.BackgroundColor", new String[] { "TableOfContents.Selection.BackgroundColor" },
            "TableOfContents.Timeline.Selection.TextColor", new String[] { "TableOfContents.Selection.TextColor" },
            "TableOfContents.Timeline.Selection.BorderColor", new String[] { "TableOfContents.Selection.BorderColor" },

            // Table of contents pull to refresh
            "TableOfContents.PullToRefresh.Label.TextColor", new String[] { "PrimaryBackgroundColor" },
            "TableOfContents.PullToRefresh.Label.Font", new String[] { "TableOfContents.Header.Font" },

            "TableOfContents.PullToRefresh.BackgroundColor", new String[] { "PrimaryColor" },
            "TableOfContents.PullToRefresh.Arrow", new String[] { "TableOfContents.PullToRefresh.Label.TextColor" },

            // - Pull
            "TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor", new String[] { "TableOfContents.PullToRefresh.Label.TextColor" },
            "TableOfContents.PullToRefresh.Label.PullToRefresh.Font", new String[] { "TableOfContents.PullToRefresh.Label.Font" },
            "TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh", new String[] { "TableOfContents.PullToRefresh.BackgroundColor" },
            "TableOfContents.PullToRefresh.Arrow.PullToRefresh", new String[] { "TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor", "TableOfContents.PullToRefresh.Arrow" },

            // - Release
            "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor", new String[] { "PrimaryColor" },
            "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.Font", new String[] { "TableOfContents.PullToRefresh.Label.Font" },
            "TableOfContents.PullToRefresh.BackgroundColor.ReleaseToRefresh", new String[] { "PrimaryBackgroundColor" },
            "TableOfContents.PullToRefresh.ReleaseToRefresh.Arrow", new String[] { "TableOfContents.PullToRefresh.Label.ReleaseToRefresh.TextColor", "TableOfContents.PullToRefresh.Arrow" },

            // - Refreshing
            "TableOfContents.PullToRefresh.Label.Refreshing.TextColor", new String[] { "TableOfContents.PullToRefresh.Label.TextColor" },
            "TableOfContents.PullToRefresh.Label.Refreshing.Font", new String[] { "TableOfContents.PullToRefresh.Label.Font" },
            "TableOfContents.PullToRefresh.BackgroundColor.Refreshing", new String[] { "TableOfContents.PullToRefresh.BackgroundColor" },
            "TableOfContents.PullToRefresh.Refreshing.Arrow", new String[] { "TableOfContents.PullToRefresh.Label.Refreshing.TextColor", "TableOfContents.PullToRefresh.Arrow" },

            //
            // Latest news
            //
            "TableOfContents.LatestNews.Heading.Font", new String[] { "BoldFontName" },
            "TableOfContents.LatestNews.Article.Font", new String[] { "FontName" },
            "TableOfContents.LatestNews.Heading.TextColor", new String[] { "TableOfContents.LatestNews.TextColor" },
            "TableOfContents.LatestNews.Article.TextColor", new String[] { "TableOfContents.LatestNews.TextColor" },

            // Toolbar
            // TODO: Do these need to be separate defaults for the TOC?
            "TableOfContents.Toolbar.NavigationIcon", new String[] {},
            "TableOfContents.Toolbar.Icons", new String[] {},
            "TableOfContents.Toolbar.BackgroundColor", new String[] { "Document.Toolbar.BackgroundColor" },
            "TableOfContents.Toolbar.TextColor", new String[] { "Document.Toolbar.TextColor" },
            "TableOfContents.Toolbar.TintColor", new String[] { "Document.Toolbar.TintColor" },
            "TableOfContents.Toolbar.Font", new String[] { "Document.Toolbar.Font" },
            "TableOfContents.Toolbar.FontSize", new String[] { "Document.Toolbar.FontSize" },
            "TableOfContents.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},

            //
            // Settings
            //
            "Settings.LockOrientation", new String[] { "LockOrientation" },
            "Settings.BackgroundColor", new String[] { "SecondaryBackgroundColor" },
            "Settings.TextColor", new String[] {},
            "Settings.Font", new String[] { "FontName" },
            "Settings.FontSize", new String[] {},
            "Settings.Menu.TextColor", new String[] {},
            "Settings.Menu.Font", new String[] { "BoldFontName" },
            "Settings.Menu.FontSize", new String[] {},
            "Settings.SelectionBackgroundColor", new String[] { "SelectionBackgroundColor" },
            "Settings.SelectionTextColor", new String[] { "SelectionTextColor" },
            "Settings.Title.TextColor", new String[] { "Settings.TextColor" },
            "Settings.Title.Font", new String[] { "BoldFontName" },
            "Settings.Title.FontSize", new String[] {},
            "Settings.Header.TextColor", new String[] { "Settings.TextColor" },
            "Settings.Header.Font", new String[] { "FontName" },
            "Settings.Header.FontSize", new String[] {},
            "Settings.LinkTextColor", new String[] { "Settings.Title.TextColor" },
            "Settings.SegmentedControl.NormalColor", new String[] { "Settings.TextColor" },
            "Settings.SegmentedControl.SelectionColor", new String[] { "PrimaryColor" },
            "Settings.TextField.Font", new String[] { "FontName" },
            "Settings.TextField.FontSize", new String[] {},
            "Settings.IconColor", new String[] { "SecondaryColor" },
            "Settings.Switch.TintColor", new String[] { "PrimaryColor" },
            "Settings.Switch.OnTintColor", new String[] { "PrimaryColor" },
            "Settings.Switch.ThumbTintColor", new String[]{},
            "Settings.Slider.ImageTintColor", new String[] { "Settings.TextColor" },
            "Settings.Slider.TintColor", new String[]{},
            "Settings.Slider.ThumbTintColor", new String[]{},

            // Toolbar
            "Settings.Toolbar.NavigationIcon", new String[]{},
            "Settings.Toolbar.Icons", new String[]{},
            "Settings.Toolbar.BackgroundColor", new String[] { "Settings.BackgroundColor" },
            "Settings.Toolbar.TintColor", new String[] { "Settings.IconColor" },
            "Settings.Toolbar.TextColor", new String[] { "Settings.Title.TextColor" },
            "Settings.Toolbar.Font", new String[] { "Settings.Font" },
            "Settings.Toolbar.FontSize", new String[] { "Settings.FontSize" },
            "Settings.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},

            // Detail toolbar
            "Settings.Details.Toolbar.NavigationIcon", new String[] { "Settings.Toolbar.NavigationIcon" },
            "Settings.Details.Toolbar.Icons", new String[] { "Settings.Toolbar.Icons" },
            "Settings.Details.Toolbar.BackgroundColor", new String[] { "Settings.Toolbar.BackgroundColor" },
            "Settings.Details.Toolbar.TintColor", new String[] { "Settings.Toolbar.TintColor" },
            "Settings.Details.Toolbar.TextColor", new String[] { "Settings.Toolbar.TextColor" },
            "Settings.Details.Toolbar.Font", new String[] { "Settings.Toolbar.Font" },
            "Settings.Details.Toolbar.FontSize", new String[] { "Settings.Toolbar.FontSize" },
            "Settings.Details.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},


            // Buttons
            "Settings.RestoreButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "Settings.RestoreButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "Settings.RestoreButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "Settings.RestoreButton.Font", new String[] { "PrimaryButton.Font" },
            "Settings.RestoreButton.FontSize", new String[] { "PrimaryButton.FontSize" },

            "Settings.SubscribeButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "Settings.SubscribeButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "Settings.SubscribeButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "Settings.SubscribeButton.Font", new String[] { "PrimaryButton.Font" },
            "Settings.SubscribeButton.FontSize", new String[] { "PrimaryButton.FontSize" },
            "Settings.SubscribeButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

            "Settings.LoginButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "Settings.LoginButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "Settings.LoginButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "Settings.LoginButton.Font", new String[] { "PrimaryButton.Font" },
            "Settings.LoginButton.FontSize", new String[] { "PrimaryButton.FontSize" },
            "Settings.LoginButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

            "Settings.ResetButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "Settings.ResetButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "Settings.ResetButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "Settings.ResetButton.Font", new String[] { "PrimaryButton.Font" },
            "Settings.ResetButton.FontSize", new String[] { "PrimaryButton.FontSize" },
            "Settings.ResetButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

            "Settings.AutoArchiveButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "Settings.AutoArchiveButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "Settings.AutoArchiveButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "Settings.AutoArchiveButton.Font", new String[] { "PrimaryButton.Font" },
            "Settings.AutoArchiveButton.FontSize", new String[] { "PrimaryButton.FontSize" },
            "Settings.AutoArchiveButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

            "Settings.RateButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "Settings.RateButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "Settings.RateButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "Settings.RateButton.Font", new String[] { "PrimaryButton.Font" },
            "Settings.RateButton.FontSize", new String[] { "PrimaryButton.FontSize" },
            "Settings.RateButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

            "Settings.FeedbackButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "Settings.FeedbackButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "Settings.FeedbackButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "Settings.FeedbackButton.Font", new String[] { "PrimaryButton.Font" },
            "Settings.FeedbackButton.FontSize", new String[] { "PrimaryButton.FontSize" },
            "Settings.FeedbackButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

            "Settings.SlideshowButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "Settings.SlideshowButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "Settings.SlideshowButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "Settings.SlideshowButton.Font", new String[] { "PrimaryButton.Font" },
            "Settings.SlideshowButton.FontSize", new String[] { "PrimaryButton.FontSize" },
            "Settings.SlideshowButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

            //
            // Paywall
            //
            "Paywall.BackgroundColor", new String[] { "PrimaryBackgroundColor" },

            "Paywall.Header.BackgroundColor", new String[] { "TableOfContents.Header.BackgroundColor" },
            "Paywall.Header.TextColor", new String[] { "TableOfContents.Header.TextColor" },
            "Paywall.Header.Font", new String[] { "TableOfContents.Header.Font" },

            "Paywall.Message.TextColor", new String[] { "TableOfContents.Header.TextColor" },
            "Paywall.Message.Font", new String[] { "TableOfContents.Header.Font" },

            "Paywall.Description.BackgroundColor", new String[] { },
            "Paywall.ArticleTitle.TextColor", new String[] { "TableOfContents.ArticleTitle.TextColor" },
            "Paywall.ArticleTitle.Font", new String[] { "TableOfContents.ArticleTitle.Font" },
            "Paywall.Authors.TextColor", new String[] { "TableOfContents.ArticleTitle.TextColor" },
            "Paywall.Authors.Font", new String[] { "TableOfContents.ArticleTitle.Font" },
            "Paywall.Summary.TextColor", new String[] { "TableOfContents.ArticleTitle.TextColor" },
            "Paywall.Summary.Font", new String[] { "TableOfContents.ArticleTitle.Font" },

            // Buttons
            "Paywall.ActionButton.BackgroundColor", new String[] { "Document.ActionButton.BackgroundColor" },
            "Paywall.ActionButton.OutlineColor", new String[] { "Document.ActionButton.OutlineColor" },
            "Paywall.ActionButton.TextColor", new String[] { "Document.ActionButton.TextColor" },
            "Paywall.ActionButton.Font", new String[] { "Document.ActionButton.Font" },
            "Paywall.ActionButton.FontSize", new String[] { "Document.ActionButton.FontSize" },
            "Paywall.ActionButton.AllCaps", new String[] { "Document.ActionButton.AllCaps" },

            //
            // Products
            //

            "Document.Products.Title.TextColor", new String[] { },
            "Document.Products.Title.Font", new String[] { "FontName" },
            "Document.Products.Title.FontSize", new String[] { },
            "Document.Products.Subtitle.TextColor", new String[] { },
            "Document.Products.Subtitle.Font", new String[] { "FontName" },
            "Document.Products.Subtitle.FontSize", new String[] { },
            "Document.Products.Price.TextColor", new String[] { },
            "Document.Products.Price.Font", new String[] { "BoldFontName" },
            "Document.Products.Price.FontSize", new String[] { },

            "Document.Products.Description.TextColor", new String[] { },
            "Document.Products.Description.Font", new String[] { "FontName" },
            "Document.Products.Description.FontSize", new String[] { },

            "Document.Products.BackgroundColor", new String[] { },
            "Document.Products.InformationBackgroundColor", new String[] { },

            "Document.Products.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
            "Document.Products.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },

            "Document.Products.NavigationTintColor", new String[] { },
            "Document.Products.NavigationBackgroundColor", new String[] { },

            "Document.Products.IconColor", new String[] { },
            "Document.Products.IconBackgroundColor", new String[] { },

            "Document.Products.Gallery.BackgroundColor", new String[] { },
            "Document.Products.Gallery.SelectedColor", new String[] { },

            "Document.Products.BorderColor", new String[] { },
            "Document.Products.BorderWidth", new String[] { },

            "Document.Products.Overlay.TextColor", new String[] { "ScrapbookOverlay.TextColor" },
            "Document.Products.Overlay.Font", new String[] { "ScrapbookOverlay.Font" },
            "Document.Products.Overlay.FontSize", new String[] { "ScrapbookOverlay.FontSize" },

            //
            // Image Viewer
            //

            "ImageViewer.BackgroundColor", new String[] { },

            "ImageViewer.Caption.ShouldOverlayImage", new String[] { },
            "ImageViewer.Caption.Show", new String[] { },
            "ImageViewer.Caption.NumberOfLines", new String[] { },
            "ImageViewer.Caption.BackgroundColor", new String[] { },
            "ImageViewer.Caption.TextColor", new String[] { },
            "ImageViewer.Caption.Font", new String[] { },
            "ImageViewer.Caption.FontSize", new String[] { },

            "ImageViewer.Copyright.Show", new String[] { },
            "ImageViewer.Copyright.BackgroundColor", new String[] { },
            "ImageViewer.Copyright.TextColor", new String[] { },
            "ImageViewer.Copyright.Font", new String[] { },
            "ImageViewer.Copyright.FontSize", new String[] { },

            "ImageViewer.Position.Show", new String[] { },

            //
            // Wishlist
            //

            "Wishlist.Toolbar.BackgroundColor", new String[] { "Document.Toolbar.BackgroundColor" },
            "Wishlist.Toolbar.TextColor", new String[] { "Document.Toolbar.TextColor" },
            "Wishlist.Toolbar.TintColor", new String[] { "Document.Toolbar.TintColor" },
            "Wishlist.Toolbar.Font", new String[] { "Document.Toolbar.Font" },
            "Wishlist.Toolbar.FontSize", new String[] { "Document.Toolbar.FontSize" },
            "Wishlist.Toolbar.ActionSheet.TintColor", new String[] {"Toolbar.ActionSheet.TintColor"},

            "Wishlist.Products.Title.TextColor", new String[] { "Document.Products.Title.TextColor" },
            "Wishlist.Products.Title.Font", new String[] { "Document.Products.Title.Font" },
            "Wishlist.Products.Title.FontSize", new String[] { "Document.Products.Title.FontSize" },
            "Wishlist.Products.Subtitle.TextColor", new String[] { "Document.Products.Subtitle.TextColor" },
            "Wishlist.Products.Subtitle.Font", new String[] { "Document.Products.Subtitle.Font" },
            "Wishlist.Products.Subtitle.FontSize", new String[] { "Document.Products.Subtitle.FontSize" },
            "Wishlist.Products.Price.TextColor", new String[] { "Document.Products.Price.TextColor" },
            "Wishlist.Products.Price.Font", new String[] { "Document.Products.Price.Font" },
            "Wishlist.Products.Price.FontSize", new String[] { "Document.Products.Price.FontSize" },

            "Wishlist.Products.Description.TextColor", new String[] { "Document.Products.Description.TextColor" },
            "Wishlist.Products.Description.Font", new String[] { "Document.Products.Description.Font" },
            "Wishlist.Products.Description.FontSize", new String[] { "Document.Products.Description.FontSize" },

            "Wishlist.Products.BackgroundColor", new String[] { "Document.Products.BackgroundColor" },
            "Wishlist.Products.InformationBackgroundColor", new String[] { "Document.Products.InformationBackgroundColor" },

            "Wishlist.Products.Toolbar.BackgroundColor", new String[] { "Document.Products.Toolbar.BackgroundColor" },
            "Wishlist.Products.Toolbar.TintColor", new String[] { "Document.Products.Toolbar.TintColor" },

            "Wishlist.Products.NavigationTintColor", new String[] { "Document.Products.NavigationTintColor" },
            "Wishlist.Products.NavigationBackgroundColor", new String[] { "Document.Products.NavigationBackgroundColor" },

            "Wishlist.Products.IconColor", new String[] { "Document.Products.IconColor" },
            "Wishlist.Products.IconBackgroundColor", new String[] { "Document.Products.IconBackgroundColor" },

            "Wishlist.Products.Gallery.BackgroundColor", new String[] { },
            "Wishlist.Products.Gallery.SelectedColor", new String[] { },

            "Wishlist.Products.BorderColor", new String[] { },
            "Wishlist.Products.BorderWidth", new String[] { },

            "Wishlist.Products.Overlay.TextColor", new String[] { "Document.Products.Overlay.TextColor" },
            "Wishlist.Products.Overlay.Font", new String[] { "Document.Products.Overlay.Font" },
            "Wishlist.Products.Overlay.FontSize", new String[] { "Document.Products.Overlay.FontSize" },

            "Wishlist.Products.List.Title.TextColor", new String[] { "Wishlist.Products.Title.TextColor" },
            "Wishlist.Products.List.Title.Font", new String[] { "Wishlist.Products.Title.Font" },
            "Wishlist.Products.List.Title.FontSize", new String[] { "Wishlist.Products.Title.FontSize" },
            "Wishlist.Products.List.Subtitle.TextColor", new String[] { "Wishlist.Products.Subtitle.TextColor" },
            "Wishlist.Products.List.Subtitle.Font", new String[] { "Wishlist.Products.Subtitle.Font" },
            "Wishlist.Products.List.Subtitle.FontSize", new String[] { "Wishlist.Products.Subtitle.FontSize" },
            "Wishlist.Products.List.Price.TextColor", new String[] { "Wishlist.Products.Price.TextColor" },
            "Wishlist.Products.List.Price.Font", new String[] { "Wishlist.Products.Price.Font" },
            "Wishlist.Products.List.Price.FontSize", new String[] { "Wishlist.Products.Price.FontSize" },

            "Wishlist.Products.List.Description.TextColor", new String[] { "Wishlist.Products.Description.TextColor" },
            "Wishlist.Products.List.Description.Font", new String[] { "Wishlist.Products.Description.Font" },
            "Wishlist.Products.List.Description.FontSize", new String[] { "Wishlist.Products.Description.FontSize" },

            "Wishlist.Products.List.IconColor", new String[] { "Wishlist.Products.IconColor" },
            "Wishlist.Products.List.BackgroundColor", new String[] { "Wishlist.Products.InformationBackgroundColor" },

            "Wishlist.Products.List.Overlay.TextColor", new String[] { "Wishlist.Products.Overlay.TextColor" },
            "Wishlist.Products.List.Overlay.Font", new String[] { "Wishlist.Products.Overlay.Font" },
            "Wishlist.Products.List.Overlay.FontSize", new String[] { "Wishlist.Products.Overlay.FontSize" },

            "Wishlist.Products.List.Toolbar.BackgroundColor", new String[] { "Wishlist.Products.InformationBackgroundColor" },
            "Wishlist.Products.List.Toolbar.TintColor", new String[] { "Document.Products.NavigationColor" },

            "Wishlist.Products.List.Toolbar.ShowShareListButton", new String[] { },

            //
            // User Details
            //

            "UserDetails.BackgroundColor", new String[] { "SecondaryBackgroundColor" },
            "UserDetails.TextColor", new String[] { },
            "UserDetails.HintTextColor", new String[] { },
            "UserDetails.Font", new String[] { "FontName" },
            "UserDetails.FontSize", new String[] { },

            "UserDetails.Header.TextColor", new String[] { "UserDetails.TextColor" },
            "UserDetails.Header.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
            "UserDetails.Header.Font", new String[] { "BoldFontName" },
            "UserDetails.Header.FontSize", new String[] { "UserDetails.FontSize" },
            "UserDetails.Copy.TextColor", new String[] { "UserDetails.TextColor" },
            "UserDetails.Copy.Font", new String[] { "UserDetails.Font" },
            "UserDetails.Copy.FontSize", new String[] { "UserDetails.FontSize" },

            "UserDetails.Fields.BackgroundColor", new String[] { },
            "UserDetails.Fields.TextColor", new String[] { "UserDetails.TextColor" },
            "UserDetails.Fields.HintTextColor", new String[] { "UserDetails.HintTextColor" },
            "UserDetails.Fields.TextErrorColor", new String[] { "PrimaryColor" },
            "UserDetails.Fields.Font", new String[] { "UserDetails.Font" },
            "UserDetails.Fields.FontSize", new String[] { "UserDetails.FontSize" },

            "UserDetails.HelpTitle.TextColor", new String[] { "UserDetails.TextColor" },
            "UserDetails.HelpTitle.Font", new String[] { "UserDetails.Font" },
            "UserDetails.HelpTitle.FontSize", new String[] { "UserDetails.FontSize" },

            "UserDetails.Help.TextColor", new String[] { "UserDetails.TextColor" },
            "UserDetails.Help.Font", new String[] { "UserDetails.Font" },
            "UserDetails.Help.FontSize", new String[] { "UserDetails.FontSize" },

            "UserDetails.SubmitButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
            "UserDetails.SubmitButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
            "UserDetails.SubmitButton.TextColor", new String[] { "PrimaryButton.TextColor" },
            "UserDetails.SubmitButton.Font", new String[] { "PrimaryButton.Font" },
            "UserDetails.SubmitButton.FontSize", new String[] { "PrimaryButton.FontSize" },
            "UserDetails.SubmitButton.AllCaps", new String[] { "PrimaryButton.AllCaps" },

            "UserDetails.SkipButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
            "UserDetails.SkipButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
            "UserDetails.SkipButton.TextColor", new String[] { "SecondaryButton.TextColor" },
            "UserDetails.SkipButton.Font", new String[] { "SecondaryButton.Font" },
            "UserDetails.SkipButton.FontSize", new String[] { "SecondaryButton.FontSize" },
            "UserDetails.SkipButton.AllCaps", new String[] { "SecondaryButton.AllCaps" },


            //
            // Help
            //

            "Help.BackgroundColor", new String[] { },
            "Help.IconColor", new String[] { },

            "Help.Indicator.Icon.Color", new String[] { },
            "Help.Indicator.Icon.BorderColor", new String[] { },
            "Help.Indicator.SelectedIcon.Color", new String[] { },
            "Help.Indicator.SelectedIcon.BorderColor", new String[] { },

    });


    /**
     * Turns a flat array that alternates a String key with a String[] of fallback keys into a
     * Dictionary of key to ArrayList. The array must have even length and keep that type order,
     * otherwise the casts or the i + 1 index fail while the class is being initialised.
     */
    private static Dictionary dictionaryFromKeysAndObjects(final Object[] keysAndObjects) {
        Dictionary dict = new Dictionary();
        for (int i = 0; i < keysAndObjects.length; i += 2) {
            // Each fallback array is copied into its own ArrayList, which is the type entryForKey
            // casts to when it reads keysMap. Note that setObject takes the value first and the
            // key second.
            dict.setObject(new ArrayList(Arrays.asList((String[])keysAndObjects[i + 1])),
                (String)keysAndObjects[i]);
        }
        return dict;
    }

    /**
     * Collects consecutively numbered drawables that share a name stem, starting at 1. For
     * example, with "playing-animation1" and "playing-animation2" present and "playing-animation3"
     * absent, it returns two bitmaps. The first gap or the first frame that cannot be decoded ends
     * the scan, so later frames are ignored.
     */
    private Bitmap[] animationImages(String imageNameStem) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        int i = 1;
        while (true) {
            int resID = getContext().getResources().getIdentifier(imageNameStem + i, "drawable", getContext().getPackageName());
            // getIdentifier returns 0 when no drawable has that name, which marks the end of the
            // numbered sequence.
            if (resID == 0) {
                break;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), resID);

            // decodeResource yields null for drawables it cannot decode as a bitmap. Such a frame
            // ends the scan instead of leaving a null inside the array.
            if (bitmap == null) {
                break;
            }
            bitmaps.add(bitmap);
            i++;
        }
        // Returns null rather than an empty array when no frames exist. styleSoundPlayer tests for
        // null and then keeps the player's own images.
        return bitmaps.size() == 0 ? null : bitmaps.toArray(new Bitmap[bitmaps.size()]);
    }

    private static String assetFontURL(String fontName) {
        // Tries the bare name, then ".ttf", then ".otf", and returns null if none opens.
        String result = currentTheme().assetURLIfExists(fontName);
        // TextUtils.isEmpty is true for null as well, and null is what assetURLIfExists returns
        // when the open fails.
        if (TextUtils.isEmpty(result)) {
            result = currentTheme().assetURLIfExists(fontName + ".ttf");
        }
        if (TextUtils.isEmpty(result)) {
            result = currentTheme().assetURLIfExists(fontName + ".otf");
        }
        if (TextUtils.isEmpty(result)) {
            // Logged only after all three names fail. Each failed probe in assetURLIfExists logs
            // once as well, so a missing font produces four log lines.
            PPLog.Log("PPTheme: assetFontURL: ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", fontName);
        }
        return result;
    }

    /**
     * Checks that an asset exists by opening it and then closing it straight away. It returns the
     * WebView asset URL on success and null when the open throws IOException. The file name is
     * appended unchanged, with no encoding.
     */
    private String assetURLIfExists(String assetFileName) {
        AssetManager assets = getContext().getResources().getAssets();
        String url = null;
        InputStream is = null;

        try {
            is = assets.open(assetFileName);
            url = "file:///android_asset/" + assetFileName;
            is.close();
        } catch (IOException e) {
            PPLog.Log("Asset not found: %s", assetFileName);
        }
        return url;
    }

    private Dictionary colorCache() {
        return colorCache;
    }

    // Returns colorCode, or a text color for bgColor if it is unset, or #CCCCCC if that is unset too
    public static int colorForBackgroundColor(int colorCode, int bgColor) {
        if (colorCode == PPColorUtils.NO_COLOR) {
            colorCode = PPColorUtils.textColorForBackgroundColor(bgColor);
        }
        if (colorCode == PPColorUtils.NO_COLOR) {
            colorCode = PPColorUtils.colorFromString("#CCCCCC");
        }
        return colorCode;
    }

    /**
     * The first call builds the instance and loads the theme synchronously on the calling thread.
     * Later calls return the same object, even after reloadTheme.
     */
    public static PPTheme currentTheme() {

        if (sharedInstance == null) {
            sharedInstance = new PPTheme().init();
        }
        return sharedInstance;
    }


    /**
     * Fallback link color built from fractional color components. It is used when no LinkTextColor
     * resolves, both in styleHtmlString and in settingsLinkTextColor.
     */
    private int defaultLinkColor() {
        return PPColorUtils.colorWith(0, 122f / 255, 1, 1);
    }

    /**
     * getDimensionPixelSize rounds the dimension to whole pixels and makes any non-zero value at
     * least 1 pixel. toolbarHeight instead uses getDimension, which keeps the fraction.
     */
    public static int dimenResourceValueInPixels(int id) {
        return getContext().getResources().getDimensionPixelSize(id);
    }

    private Dictionary fontCache() {
        return fontCache;
    }

    /**
     * Picks a Context in order: the top Activity; then the application context, used only when
     * both the delegate and the context are set; then the weakly held view context recorded in
     * layout edit mode. The result can be null. isTablet and displayDensity test for null, but
     * most other callers dereference it directly.
     */
    private static Context getContext() {
        if (Application.topActivity() != null) {
            return Application.topActivity();
        }

        return (Application.delegate() != null && Application.context() != null) ? Application.context() : viewContext.get();
    }

    /**
     * Returns 0 when no resource of that name and type exists in the app package.
     */
    public static int getResourceID(String resName, String resType) {
        return getContext().getResources().getIdentifier(resName, resType, getContext().getPackageName());
    }

    /**
     * Held weakly so the theme does not keep a previewed view's Context alive. It starts empty and
     * is set only by styleViewFromAttributeSet when a view is in edit mode.
     */
    private static WeakReference<Context> viewContext = new WeakReference<Context>(null);

    /**
     * Requires getContext() to be an Activity, because of the cast used to get its LayoutInflater.
     * Inflating with a null parent means the root element's layout params are not applied. A
     * rootResID of 0 returns the whole inflated view; otherwise it returns the child with that id,
     * which can be null.
     */
    private View inflateView(int layoutResID, int rootResID) {
        View view = ((Activity)getContext()).getLayoutInflater().inflate(layoutResID, null);
        View rootView = (rootResID != 0) ? view.findViewById(rootResID) : view;
        return rootView;
    }

    /**
     * Loads the list named "Theme", meaning Theme.plist.
     */
    private PPTheme init() {
        return this.initWithListNamed("Theme");
    }

    /**
     * Prefers assets/<name>.plist from the path PPDynamicBundleManager gives, and falls back to
     * the packaged asset. The fallback runs only while themeDict is still null, so on a reload a
     * failing dynamic path keeps the theme already loaded instead of switching to the packaged
     * one.
     */
    private PPTheme initWithListNamed(String aName) {
        final String themePath = PPDynamicBundleManager.pathForResource("assets/" + aName + ".plist");
        if (!TextUtils.isEmpty(themePath)) {
            try {
                URL themeURL = URLUtils.URLWithString("file://" + themePath);
                this.setThemeDict(themeURL);
            } catch (Exception e) {
                PPLog.Log("PPTheme: initWithListNamed: ERROR: %s %s, falling back", themePath, e.getLocalizedMessage());
            }
        }
        if (this.themeDict == null) {
            // Packaged asset location, used on first load when no dynamic path exists or when
            // loading from it threw.
            this.setThemeDict(URLUtils.URLWithString("file:///android_asset/" + aName + ".plist"));
        }
        return this;
    }

    /**
     * Reads an integer resource through whichever Context getContext() currently returns.
     */
    public static int integerResourceValue(int id) {
        return getContext().getResources().getInteger(id);
    }

    /**
     * Exact, case-sensitive comparison of Build.MANUFACTURER with one fixed string. It is used
     * only inside displayDensity.
     */
    private boolean isAmazonDevice() {
        return Build.MANUFACTURER.equals("Amazon");
    }

    /**
     * Defined as the opposite of isTablet, so a missing Context counts as a tablet and never as a
     * phone.
     */
    public static boolean isPhone() {
        return !isTablet();
    }

    /**
     * Reads the is_tablet boolean resource. It returns true when no Context is available.
     * entryForKey calls this on every lookup to choose the ~phone or ~tablet key, and displayScale
     * caches its answer.
     */
    public static boolean isTablet() {
        Context context = getContext();
        return (context == null || context.getResources().getBoolean(R.bool.is_tablet));
    }

    /**
     * The keysMap is static and shared by all instances; this accessor only mirrors the other
     * private accessors.
     */
    private Dictionary keysMap() {
        return keysMap;
    }

    /**
     * Builds a new ARGB_8888 bitmap enlarged by the four paddings, fills it with backgroundColor
     * and draws the original at (left, top). For example, a 24×24 image padded 10, 20, 30, 20
     * becomes 64×64, with the image at x 10 and y 20.
     */
    private static Bitmap padBitmap(Bitmap originalImage, int left, int top, int right, int bottom, int backgroundColor) {
        Bitmap newImage = Bitmap.createBitmap(originalImage.getWidth() + left + right, originalImage.getHeight() + top + bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(originalImage, left, top, null);
        return newImage;
    }

    /**
     * The resource must decode to a BitmapDrawable; a vector or other XML drawable would fail the
     * cast. The padded result is a new BitmapDrawable, and the original drawable is left
     * untouched.
     */
    @SuppressWarnings("deprecation")
    private static Drawable padDrawableImageResource(Resources resources, int resourceid, int left, int top, int right, int bottom,
                                                     int backgroundColor) {
        BitmapDrawable originalImage = (BitmapDrawable)DeprecatedUtils.getDrawable(resources, resourceid, null);
        BitmapDrawable newImage = new BitmapDrawable(resources, padBitmap(originalImage.getBitmap(), left, top, right, bottom,
                backgroundColor));
        return newImage;
    }

    /**
     * Re-runs init on the existing instance. Because setThemeDict ignores an unchanged URL, caches
     * are rebuilt only when the theme now resolves to a different file. displayDensity and
     * displayScale are never refreshed here.
     */
    public static void reloadTheme() {
        currentTheme().init();
    }

    private void setColorCache(Dictionary colorCache) {
        this.colorCache = colorCache;
    }

    private void setFontCache(Dictionary fontCache) {
        this.fontCache = fontCache;
    }

    /**
     * Does nothing for NO_COLOR. Otherwise it wraps the view's current drawable in a
     * PPStateDrawable with normal, disabled and highlight variants derived from the one color. On
     * Jelly Bean and older it also applies a SRC_ATOP color filter to the view.
     */
    @SuppressWarnings("deprecation")
    public static void setIconForegroundColor(final ImageView imageView, int color) {
        if (color != PPColorUtils.NO_COLOR) {
            // Generate a state list drawable for foreground color and highlight color
            imageView.setImageDrawable(new PPStateDrawable(imageView.getDrawable(), color, PPColorUtils.disabledColorForColor(color), PPColorUtils.highlightColorForColor(color)));

            // Apply foreground color filter on older platforms
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Convenience overload with no stroke. A stroke width of 0 leaves any existing outline as it
     * is.
     */
    public static GradientDrawable setMaterialBackgroundColor(View target, int color) {
        return setMaterialBackgroundColor(target, color, 0, 0);
    }

    /**
     * Colors a view's background while keeping its shape where possible. For a RippleDrawable it
     * recolors the GradientDrawable behind the layer id background, unwrapping an InsetDrawable if
     * there is one. For a plain GradientDrawable it recolors that directly. In every other case it
     * falls back to a flat color. It returns the recolored GradientDrawable, or null, so callers
     * can adjust its stroke.
     */
    public static GradientDrawable setMaterialBackgroundColor(View target, int color, int strokeWidth, int strokeColor) {
        GradientDrawable backgroundToSet = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && target.getBackground() instanceof RippleDrawable) {
            // Target the RippleDrawable object, get its background gradient drawable, and change the color
            RippleDrawable ripple = (RippleDrawable)target.getBackground();
            // findDrawableByLayerId gives null when the ripple has no layer with that id. The
            // method then reaches the flat-color branch, and the ripple is replaced.
            Drawable background = ripple.findDrawableByLayerId(R.id.background);

            // Button backgrounds are often inset inside the ripple, so the inset wrapper is
            // removed before the GradientDrawable test.
            if (background instanceof InsetDrawable)
                background = ((InsetDrawable) background).getDrawable();
            if (background instanceof GradientDrawable)
                backgroundToSet = (GradientDrawable)background;
        } else {
            // Target the GradientDrawable, if any, and set the color on it
            if (target.getBackground() instanceof GradientDrawable) {
                backgroundToSet = (GradientDrawable) target.getBackground();
            }
        }

        if (backgroundToSet != null) {
            backgroundToSet.setColor(color);
            // Only a positive width sets a stroke. To remove an existing outline a caller must
            // call setStroke(0, 0) itself, as styleButtonWithName does.
            if (strokeWidth > 0)
                backgroundToSet.setStroke(strokeWidth, strokeColor);
        } else {
            // setBackgroundColor swaps the whole background for a plain color drawable, so any
            // shape, ripple or padding that came from the old drawable is lost.
            target.setBackgroundColor(color);
        }

        return backgroundToSet;
    }

    /**
     * Loads a theme list, but only when the URL differs from the one already loaded. Both caches
     * are replaced before the new dictionary is assigned. FontScale is read last, because
     * floatForKey looks the value up through themeDict and so must see the new dictionary.
     */
    private void setThemeDict(@NonNull URL themeURL) {
        // On the first load themeURL is null, and equals(null) is false, so the list is always
        // read once.
        if (!themeURL.equals(this.themeURL)) {
            Dictionary theme = (Dictionary)PropertyList.withContentsOfURL(themeURL);
            this.setColorCache(new Dictionary());
            this.setFontCache(new Dictionary());
            if (theme == null) {
                // fall back to dummy theme
                theme = new Dictionary();
                theme.setObject("#2222FF", "PrimaryColor");
                theme.setObject("#7744AA", "SecondaryColor");
                theme.setObject("#FFFFFF", "PrimaryBackgroundColor");
                theme.setObject("#777777", "SecondaryBackgroundColor");
            }
            this.themeDict = theme;
            this.themeURL = themeURL;
            // "FontScale" has an empty fallback list, so only FontScale itself or its ~phone or
            // ~tablet variant counts. When neither is set the scale is 1.0.
            this.fontScale = this.floatForKey("FontScale", 1.0f);
            PPLog.Log("PPTheme: setThemeDict LOADED: %s", themeURL);
        }
    }

    /**
     * The entry, found through device variants and fallbacks, is cast to String. An entry of
     * another type, such as a boolean, would throw instead of returning the default.
     */
    private String stringForKey(String key, String _default) {
        String result = (String)this.entryForKey(key);
        return result == null ? _default : result;
    }

    // Styling

    private static final Pattern endHeadPattern = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);
    /**
     * Compiled once and shared by all calls. "<body" is matched without its closing bracket, so
     * body tags that carry attributes are found too.
     */
    private static final Pattern startBodyPattern = Pattern.compile("<body", Pattern.CASE_INSENSITIVE);

    /**
     * themePrefix is joined to the key names without a dot, so callers pass a prefix that ends in
     * a dot. For example, "UserDetails.Fields." reads UserDetails.Fields.Font, FontSize,
     * HintTextColor, BackgroundColor and TextColor. The style argument, such as Typeface.BOLD, is
     * applied on top of the themed typeface.
     */
    public static EditText styleEditText(EditText editText, String themePrefix, int style, float defaultSize, int defaultBackground) {
        PPTheme theme = PPTheme.currentTheme();

        // Font

        Font fontWithName = theme.fontForKey(themePrefix + "Font", defaultSize);
        // setTypeface with a style lets Android synthesize bold or italic when the font file lacks
        // that face.
        editText.setTypeface(fontWithName.typeface, style);
        // Font.size is already in pixels after fontSizeForKey, so pixel units are used here; sp
        // would scale the size a second time.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontWithName.size);

        // Colors

        final int defaultTextHintColor = Color.GRAY;
        // Gray is the hint color unless the theme sets one. The same color also tints the default
        // background in the else branch below.
        int textHintColor = theme.colorForKey(themePrefix + "HintTextColor", defaultTextHintColor);
        editText.setHintTextColor(textHintColor);

        // With no themed background the EditText keeps its own background drawable, tinted with
        // the hint color through SRC_IN, and must therefore have one. defaultBackground is then
        // used only to choose a readable text color.
        int bgColor = theme.colorForKey(themePrefix + "BackgroundColor");
        if (bgColor != PPColorUtils.NO_COLOR) {
            editText.setBackgroundColor(bgColor);
        } else {
            // default values
            editText.getBackground().setColorFilter(textHintColor, android.graphics.PorterDuff.Mode.SRC_IN);
            // This value is not applied to the view; it only feeds the text color contrast
            // calculation below.
            bgColor = defaultBackground;
        }

        // The text color comes from the theme, or else it is whichever color PPColorUtils picks
        // for the chosen background.
        editText.setTextColor(theme.colorForKey(themePrefix + "TextColor",
                PPColorUtils.textColorForBackgroundColor(bgColor)));

        return editText;
    }

    /**
     * Inserts a style block into the HTML in place and returns the same builder. The themePrefix
     * gets a dot added here; for example, "Settings" reads Settings.Font, Settings.Title.Font,
     * Settings.BackgroundColor, Settings.TextColor, Settings.Title.TextColor and
     * Settings.LinkTextColor. When the string has neither </head> nor <body, nothing is inserted.
     */
    public static StringBuilder styleHtmlString(StringBuilder htmlString, String themePrefix) {
        PPTheme theme = PPTheme.currentTheme();

        // Find where to insert the style block: before </head>, or else before <body
        int headIndex = -1;
        // Only the first match matters; the style block must land inside the head so it applies to
        // the whole document.
        Matcher m = endHeadPattern.matcher(htmlString);
        boolean hasHead = m.find();
        if (hasHead) {
            // With a head present, the style is inserted just before </head> and no extra head
            // tags are added.
            headIndex = m.start();
        } else {
            m = startBodyPattern.matcher(htmlString);
            if (m.find()) {
                // With no head, the block is placed just before the body tag and wrapped in a new
                // <head>…</head> pair, via the hasHead checks in the format arguments.
                headIndex = m.start();
            }
        }

        if (headIndex != -1) {
            // Converts pixel font sizes back to CSS pixels. On a tablet with density 2 and
            // FontScale 1.5, scale is 1 × 2 × 1.5 = 3. A theme FontSize of 16 becomes 16 × 1.5 × 2
            // × 1 = 48 px in fontSizeForKey, and 48 / 3 = 16 CSS px, so the CSS value is the
            // unscaled theme size.
            float scale = PPTheme.currentTheme().displayScale() * PPTheme.currentTheme().displayDensity() * theme.fontScale;

            String fontHeader = "";
            // The raw font name is read through entryForKey, so fallbacks apply. For example,
            // Settings.Title.Font falls back to BoldFontName, and that file name is what goes into
            // the @font-face rule.
            String embeddedFontName = (String)theme.entryForKey(PPStringUtils.machineFormat("%s.Title.Font", themePrefix));
            String embeddedFontStyle = "font-size:initial;";
            // Without a title font, fontHeader stays empty and headings get only
            // "font-size:initial;".
            if (embeddedFontName != null) {
                // fontForKey resolves both the typeface and the size key Settings.Title.FontSize,
                // or the equivalent for the prefix. Only the size is used here.
                Font embeddedFont = theme.fontForKey(PPStringUtils.machineFormat("%s.Title.Font", themePrefix));
                // The CSS needs a URL to the font file rather than a Typeface, so the asset is
                // probed again under the same three names fontForKey tries.
                String fontFileURL = assetFontURL(embeddedFontName);
                String fontWeight = "bold";
                String fontStyle = "bold";
                fontHeader = PPStringUtils.machineFormat("@font-face { font-weight: %s; font-style: %s; font-family: \"%s\"; src: url(\"%s\"); }",
                        fontWeight, fontStyle, embeddedFontName, fontFileURL);
                embeddedFontStyle = PPStringUtils.machineFormat("font-family:\"%s\"; font-size:%dpx;",
                        embeddedFontName, (int)(embeddedFont.size / scale));
            }

            String bodyFontHeader = "";
            String bodyFontName = (String)theme.entryForKey(PPStringUtils.machineFormat("%s.Font", themePrefix));
            String bodyFontStyle = "";
            // Same steps for body text. Without a body font, bodyFontStyle is empty and the page
            // keeps the WebView's default font.
            if (bodyFontName != null) {
                Font bodyFont = theme.fontForKey(PPStringUtils.machineFormat("%s.Font", themePrefix));
                String fontFileURL = assetFontURL(bodyFontName);
                String fontWeight = "normal";
                String fontStyle = "normal";
                bodyFontHeader = PPStringUtils.machineFormat("@font-face { font-weight: %s; font-style: %s; font-family: \"%s\"; src: url(\"%s\"); }",
                        fontWeight, fontStyle, bodyFontName, fontFileURL);
                bodyFontStyle = PPStringUtils.machineFormat("font-family:\"%s\"; font-size:%dpx;",
                        bodyFontName, (int)(bodyFont.size / scale));
            }


            // Masking with 0xFFFFFF drops the alpha byte, so %06X prints exactly six RGB digits;
            // for example, 0xFF336699 becomes 336699. CSS here receives opaque colors only.
            final int bgColor = theme.colorForKey(PPStringUtils.machineFormat("%s.BackgroundColor", themePrefix)) & 0xFFFFFF;

            // A missing text color is derived from the masked background, and the result is masked
            // as well before formatting.
            int textColor = theme.colorForKey(PPStringUtils.machineFormat("%s.TextColor", themePrefix));
            if (textColor == PPColorUtils.NO_COLOR) {
                textColor = PPColorUtils.textColorForBackgroundColor(bgColor);
            }
            textColor &= 0xFFFFFF;

            // Headings get their own color key, and fall back to contrast with the background in
            // the same way as body text.
            int titleTextColor = theme.colorForKey(PPStringUtils.machineFormat("%s.Title.TextColor", themePrefix));
            if (titleTextColor == PPColorUtils.NO_COLOR) {
                titleTextColor = PPColorUtils.textColorForBackgroundColor(bgColor);
            }
            titleTextColor &= 0xFFFFFF;

            // Links fall back to defaultLinkColor, not to a contrast color.
            int linkTextColor = theme.colorForKey(PPStringUtils.machineFormat("%s.LinkTextColor", themePrefix));
            if (linkTextColor == PPColorUtils.NO_COLOR) {
                linkTextColor = theme.defaultLinkColor();
            }
            linkTextColor &= 0xFFFFFF;

            // All-zero insets give the body 0px padding on every side; the four values fill the
            // padding declaration in top, right, bottom, left order.
            EdgeInsets insets = new EdgeInsets(0, 0, 0, 0);

            // %% prints a literal percent for the text-size-adjust rule. Arguments follow
            // placeholder order: optional <head>, the two @font-face rules, four paddings,
            // background, text color, body font style, a fixed 10px paragraph top margin, heading
            // font style, heading color, link color, and optional </head>.
            htmlString.insert(headIndex,
                PPStringUtils.machineFormat("%s<style>  * { -webkit-text-size-adjust: 100%%; -webkit-touch-callout: none; -webkit-user-select: none; }%s %s  body { margin:0; padding:%dpx %dpx %dpx %dpx; word-wrap: break-word; background-color:#%06X; color:#%06X; %s }  p  { margin-top:%dpx; }  h1,h2,h3,h4,h5,h6 { %s font-weight:bold; color:#%06X; }  a { text-decoration:none; color:#%06X; }</style>%s",
                (hasHead ? "" : "<head>"),
                fontHeader, bodyFontHeader,
                (int)insets.top, (int)insets.right, (int)insets.bottom, (int)insets.left,
                bgColor, textColor, bodyFontStyle,
                10, embeddedFontStyle, titleTextColor, linkTextColor,
                (hasHead ? "" : "</head>")));
       }
       // The same builder is returned, modified in place, so calls can be chained.
       return htmlString;
    }

    /**
     * Prefix keys are joined without a dot, for example "Help.Indicator.Icon." with
     * "BackgroundColor" and "Color". The background defaults to white. The icon is tinted with the
     * themed color or with a contrast color for that background.
     */
    public static ImageView styleImageView(final ImageView imageView, String themePrefix) {
        PPTheme theme = PPTheme.currentTheme();
        final int defaultBackgroundColor = Color.WHITE;
        int bgColor = theme.colorForKey(themePrefix + "BackgroundColor", defaultBackgroundColor);
        setMaterialBackgroundColor(imageView, bgColor);
        setIconForegroundColor(imageView, theme.colorForKey(themePrefix + "Color",
            PPColorUtils.textColorForBackgroundColor(bgColor)));
        return imageView;
    }

    /**
     * Prefix keys are joined without a dot. The style is applied after setFont by reading back the
     * current typeface, so bold or italic is layered onto the themed face. The background defaults
     * to white, and the text color to contrast with it.
     */
    public static PPTextView styleTextView(PPTextView textView, String themePrefix, int style, float defaultSize) {
        PPTheme theme = PPTheme.currentTheme();
        Font fontWithName = theme.fontForKey(themePrefix + "Font", defaultSize);
        textView.setFont(fontWithName);
        textView.setTypeface(textView.getTypeface(), style);
        final int defaultBackgroundColor = Color.WHITE;
        int bgColor = theme.colorForKey(themePrefix + "BackgroundColor", defaultBackgroundColor);
        textView.setBackgroundColor(bgColor);
        textView.setTextColor(theme.colorForKey(themePrefix + "TextColor",
            PPColorUtils.textColorForBackgroundColor(bgColor)));
        return textView;
    }

    /**
     * Styles a view from its XML attributes. The background_color, text_color, font_typeface and
     * font_size attributes hold theme key names, not literal values; for example,
     * background_color="PrimaryColor" looks that key up. A theme_prefix supplies
     * prefix.BackgroundColor and the other keys for any attribute left out. Text color and font
     * are applied only to PPTextView, while the background applies to any view.
     */
    public static void styleViewFromAttributeSet(View view, Context context, AttributeSet attributeSet) {
        if (attributeSet == null)
            return;

        // Layout previews run without the app's activities, so the view's own Context is stored
        // weakly and getContext can return it.
        if (view.isInEditMode()) {
            viewContext = new WeakReference<>(view.getContext());
        }

        PPTheme theme = PPTheme.currentTheme();

        // Read custom theme attributes from the view
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.View);

        // Determine what theme related attributes we have, want to load
        String themePrefix = a.getString(R.styleable.View_theme_prefix);
        // Each of these is null when the attribute is absent. A null key later resolves to
        // NO_COLOR or is skipped.
        String bgColorString = a.getString(R.styleable.View_background_color);
        String textColorString = a.getString(R.styleable.View_text_color);
        String fontNameString = a.getString(R.styleable.View_font_typeface);
        String fontSizeString = a.getString(R.styleable.View_font_size);
        // Read before recycle, because the TypedArray cannot be used once recycled.
        boolean autoFitMaxLines = a.getBoolean(R.styleable.View_auto_fit_max_lines, false);

        // Free TypedArray
        a.recycle();

        // TODO: Only have auto defaulting on for feed view where it isn't overridden
        // Work out what component keys to look for in the theme file from the theme prefix
        if (themePrefix != null) {
            // Only missing attributes are derived from the prefix, so an explicit attribute always
            // wins over prefix.BackgroundColor and the other derived keys.
            if (bgColorString == null)
                bgColorString = themePrefix + ".BackgroundColor";
            if (textColorString == null)
                textColorString = themePrefix + ".TextColor";
            if (fontNameString == null)
                fontNameString = themePrefix + ".Font";
            if (fontSizeString == null)
                fontSizeString = themePrefix + ".FontSize";
        }

        // Apply themed style
        if(view instanceof PPTextView) {
            // Text
            PPTextView textView = (PPTextView) view;
            // A missing or null key yields NO_COLOR, and the XML text color is then left as it is.
            int textColor = theme.colorForKey(textColorString);
            if (textColor != PPColorUtils.NO_COLOR) {
                textView.setTextColor(textColor);
            }

            // Applied whether or not any theme value was found, using the auto_fit_max_lines
            // attribute, which defaults to false.
            textView.autoFit(autoFitMaxLines);
            // Font size
            float fontSize = 0;
            if (fontSizeString != null) {
                // With a default of 0, a missing size or one below 1 comes back as 0 × scale = 0,
                // which below means "no themed size".
                fontSize = theme.fontSizeForKey(fontSizeString, 0);
            }
            // Font name and style
            Font fontWithName = null;
            if (fontNameString != null) {
               // fontForKey never returns null, so any non-null font key, including one derived
               // from a prefix, sets a Font. It falls back to Typeface.DEFAULT when the key has no
               // entry. The size-only branch below therefore runs only without a font key.
               fontWithName = theme.fontForKey(fontNameString, fontSize > 0 ? fontSize : DEFAULT_FONT_SIZE);
            }

            if (fontWithName != null) {
                textView.setFont(fontWithName);
            } else if (fontSize > 0) {
                // Reached only when a size resolved but no font key was given or derived, which
                // means no theme_prefix and no font_typeface attribute.
                textView.setFontSize(fontSize);
            }
        }

        // Background
        int bgColor = theme.colorForKey(bgColorString);
        // The background is applied to any view type, while text color and font apply only to
        // PPTextView. colorForKey returns NO_COLOR for a null key, so no prefix and no attribute
        // leaves the background alone.
        if (bgColor != PPColorUtils.NO_COLOR) {
            // Skipped when nothing resolves, so the view keeps the background from its layout.
            setMaterialBackgroundColor(view, bgColor);
        }
    }

    /**
     * Mirrors the field; lookups go through this accessor so that themeDict stays private.
     */
    private Dictionary themeDict() {
        return this.themeDict;
    }

    /**
     * Four layout units in pixels; on a phone with density 2 that is 4 × 2 × 0.75 = 6 px.
     */
    float actionsViewSpacing() {
        return scaleToDisplaySize(4);
    }

    /**
     * The entry must be a Boolean in the list. A string such as "YES" would fail the cast instead
     * of falling back to the default. A missing entry, after fallbacks, returns _default.
     */
    public boolean booleanForKey(final String key, final boolean _default) {
        Boolean entry = (Boolean)entryForKey(key);
        return entry != null ? entry : _default;
    }

    /**
     * 36 units; on a tablet with density 2 that is 72 px. documentButtonsSpace is derived from it.
     */
    float buttonHeight() {
        return scaleToDisplaySize(36);
    }

    float buttonSpacing() {
        return scaleToDisplaySize(16);
    }

    public float buttonWidth() {
        return scaleToDisplaySize(130);
    }

    /**
     * Inflates the document actions button layout, so the current Context must be an Activity. It
     * then positions the button with frame and styles it as name.Font, name.BackgroundColor and
     * related keys.
     */
    public Button buttonWithName(String name, Rect frame, int defaultBackgroundColor) {
        Button button = (Button)inflateView(R.layout.document_actions_button, 0);
        ViewUtils.setViewFrame(button, frame);

        button.setGravity(Gravity.CENTER);
        styleButtonWithName(button, name, defaultBackgroundColor);
        return button;
    }

    /**
     * Resolution order: cache, then entryForKey with device variant, plain key and keysMap
     * fallbacks. Only String entries are parsed, and a trailing "Color" is removed first, so
     * "blackColor" reaches colorFromString as "black" while "#FF0000" is passed through unchanged.
     */
    public int colorForKey(final String key) {
        // NO_COLOR stands for "no color in the theme". Callers test for it rather than for null, so
        // an entry that parses to exactly NO_COLOR cannot be told apart from a missing one.
        if (key == null) {
            return PPColorUtils.NO_COLOR;
        }
        // Cache hits include cached misses, so a key that resolved to nothing returns NO_COLOR
        // without walking the fallbacks again.
        Integer color = (Integer) this.colorCache().objectForKey(key);
        if (color != null) {
            return color;
        }

        Object entry = this.entryForKey(key);
        // Equivalent to an instanceof String test. Numbers, booleans or nested dictionaries under
        // a color key produce NO_COLOR.
        if (entry != null && String.class.isAssignableFrom(entry.getClass())) {
            String name = (String) entry;
            if (name.endsWith("Color")) {
                name = name.substring(0, name.length() - "Color".length());
            }
            // Which color names and formats are accepted is decided entirely by
            // PPColorUtils.colorFromString.
            color = PPColorUtils.colorFromString(name);
        } else {
            color = PPColorUtils.NO_COLOR;
        }
        // Misses are cached too: a key with no string entry stores NO_COLOR, so later calls skip the
        // lookup until setThemeDict replaces the cache.
        this.colorCache().setObject(color, key);
        return color;
    }

    /**
     * Substitutes _default for NO_COLOR only; a themed color is returned unchanged.
     */
    public int colorForKey(String key, int _default) {
        int result = this.colorForKey(key);
        return (result == PPColorUtils.NO_COLOR) ? _default : result;
    }

    /**
     * Returns 1 without caching when there is no Context, so a later call with a Context computes
     * and stores the real density.
     */
    public float displayDensity() {
        if (displayDensity == null) {
            if (getContext() == null) {
                return 1;
            } else {
                displayDensity = getContext().getResources().getDisplayMetrics().density;
                // For certain fixed device model strings the reported density is multiplied by
                // 0.8888, so for example 2.0 becomes 1.7776, and every scaled size on those
                // devices shrinks by the same factor.
                if (this.isAmazonDevice()
                    && (Build.MODEL.equals("KFSOWI") || Build.MODEL.equals("KFTT"))
                    || Build.MODEL.equals("KFARWI")) {
                    PPLog.Log("Kindle Fire HD detected");
                    displayDensity *= 0.8888f;
                }
            }
        }
        return displayDensity;
    }

    /**
     * Cached on first call. isTablet treats a missing Context as a tablet, so a call made before
     * any Context exists stores 1 permanently.
     */
    public float displayScale() {
        if (displayScale == null) {
            displayScale = isTablet() ? 1 : 0.75f;
        }
        return displayScale;
    }

    /**
     * Half the button height, so 18 units before density and device scaling.
     */
    float documentButtonsSpace() {
        return buttonHeight() * 0.5f;
    }

    /**
     * 32 units, scaled by density and device factor like the other layout metrics.
     */
    float documentNameLabelHeight() {
        return scaleToDisplaySize(32);
    }

    // Looks up the device-specific key first, then the plain key, then its fallback keys
    public Object entryForKey(final String key) {
        // Each fallback key goes through this whole method recursively, including its own ~phone
        // or ~tablet variant and its own fallbacks. For example,
        // Picker.ActionButton.BackgroundColor can resolve through PrimaryButton.BackgroundColor,
        // then ButtonColor, then PrimaryColor. The fallback graph must stay free of cycles, or
        // this recursion never ends. Results are not memoised here.
        Object result = null;
        if (key != null) {
            // A device-specific entry such as "Toolbar.BackgroundColor~phone" overrides the plain
            // key on that device class only.
            String deviceKey = isPhone() ? PPStringUtils.machineFormat("%s~phone", key) : PPStringUtils.machineFormat("%s~tablet", key);
            result = this.themeDict().objectForKey(deviceKey);
            if (result == null) {
                result = this.themeDict().objectForKey(key);
            }
            if (result == null) {
                // Keys not listed in keysMap have no fallbacks and resolve only from the theme
                // list itself.
                ArrayList <String> keys = (ArrayList <String>) this.keysMap().objectForKey(key);
                if (keys != null) {
                    for (int i = 0; i < keys.size(); ++i) {
                        result = this.entryForKey(keys.get(i));
                        if (result != null) {
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Accepts a numeric string such as "1.5", an Integer or a Float. A string that does not parse,
     * and any other type, yields _default. Fallbacks apply through entryForKey.
     */
    public float floatForKey(final String key, final float _default) {
        Object o = this.entryForKey(key);
        if (o instanceof String) {
            try {
                o = Float.parseFloat((String) o);
            } catch (Exception e) {
                o = null;
            }
        } else if (o instanceof Integer) {
            o = ((Integer)o).floatValue();
        }
        return (o instanceof Float) ? (Float) o : _default;
    }

    /**
     * Uses 16 as the unscaled size when no FontSize entry resolves.
     */
    public Font fontForKey(String fontNameAndSizeKey) {
        return fontForKey(fontNameAndSizeKey, DEFAULT_FONT_SIZE);
    }

    /**
     * The size key is the name key plus "Size"; for example, Picker.EditionLabel.Font uses
     * Picker.EditionLabel.FontSize. The cache tag holds the scaled size, formatted with no locale
     * so the decimal separator stays fixed, for example "Picker.EditionLabel.Font:24.000000". The
     * method always returns a Font.
     */
    public Font fontForKey(String fontNameAndSizeKey, float _default) {
        float fontSize = fontSizeForKey(fontNameAndSizeKey + "Size", _default);
        String tag = String.format((Locale) null, "%s:%f", fontNameAndSizeKey, fontSize);
        Font font = (Font)this.fontCache().objectForKey(tag);
        if (font != null) {
            return font;
        }
        Typeface typeface;
        // The default Font is the system typeface at the resolved size; it is kept when the key
        // has no entry at all.
        font = new Font(Typeface.DEFAULT, fontSize);
        Object entry = this.entryForKey(fontNameAndSizeKey);
        if (entry != null){
            // A font entry must be a String naming an asset file, with or without extension.
            String fontName = (String) entry;
            try {
                // createFromAsset throws when the asset is missing, so each nested catch tries the
                // next name: bare name, then .ttf, then .otf.
                typeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
            } catch (Exception e) {
                try {
                    typeface = Typeface.createFromAsset(getContext().getAssets(), fontName + ".ttf");
                } catch (Exception e2) {
                    try {
                        typeface = Typeface.createFromAsset(getContext().getAssets(), fontName + ".otf");
                    } catch (Exception e3) {
                        PPLog.Log("ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", fontName);
                        typeface = null;
                    }
                }
            }

            if (typeface == null) {
                // When no file loads, a Sans-Serif font is used instead, bold only if the
                // configured name contains "Bold" with that exact case; for example,
                // "Brand-BoldItalic" gives BOLD.
                font = new Font("Sans-Serif", fontName.contains("Bold") ? Typeface.BOLD : Typeface.NORMAL, fontSize);
            } else {
                font = new Font(typeface, fontSize);
            }
        }
        // Failed lookups are cached too, so missing font files are probed only once per key and
        // size until the theme changes.
        this.fontCache().setObject(font, tag);
        return font;
    }

    /**
     * Returns null when the name key resolves to nothing, so callers such as
     * styleFullscreenImageView can keep the view's current font. Only the name key is checked; the
     * size key may be absent.
     */
    public Font fontForKeyIfItExists(final String nameKey, final float _default) {
        return (this.entryForKey(nameKey) == null) ? null : this.fontForKey(nameKey, _default);
    }

    /**
     * Values below 1, which includes a missing entry, use _default. The result is multiplied by
     * FontScale and then by density and device factor. For example, 14 with FontScale 1.2 on a
     * phone with density 3 gives 14 × 1.2 × 3 × 0.75 = 37.8 px.
     */
    public float fontSizeForKey(final String key, final float _default) {
        float result = this.floatForKey(key, _default);
        result = scaleToDisplaySize(((result < 1) ? _default : result) * fontScale);
        return result;
    }

    /**
     * 36 units between grid items, scaled like the other metrics.
     */
    float gridGutter() {
        return scaleToDisplaySize(36);
    }

    /**
     * The entry names a drawable resource. The method returns 0 when the key resolves to nothing
     * or when no drawable has that name. A non-String entry would fail the cast.
     */
    public int imageForKey(final String key) {
        String name = (String)this.entryForKey(key);
        if (name == null) {
            return 0;
        }
        return imageForResourceName(name);
    }

    /**
     * getIdentifier gives 0 for unknown names, and the catch also turns any failure, such as a
     * missing Context, into 0.
     */
    public int imageForResourceName(String aName) {
        try {
            final int id = getContext().getResources().getIdentifier(aName, "drawable",
                getContext().getPackageName());
            return id;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Accepts a numeric string such as "3", an Integer, or a Float, which is truncated so 2.9
     * becomes 2. The string "2.9" does not parse as an int and falls to _default.
     */
    public int intForKey(final String key, final int _default) {
        Object o = this.entryForKey(key);
        if (o instanceof String) {
            try {
                o = Integer.parseInt((String) o);
            } catch (Exception e) {
                o = null;
            }
        } else if (o instanceof Float) {
            o = ((Float)o).intValue();
        }
        return (o instanceof Integer) ? (Integer) o : _default;
    }

    /**
     * Creates the Label with the current Context and styles it as a single ellipsized line using
     * name.TextColor and name.Font.
     */
    public Label labelWithName(String name, float fontSize, int backgroundColor) {
        Label label = new Label(getContext());
        styleLabelWithName(label, name, fontSize, backgroundColor);
        return label;
    }

    /**
     * 30 units of outer margin, scaled by density and device factor.
     */
    float outerGutter() {
        return scaleToDisplaySize(30);
    }

    public void registerContentFonts() {
        final String contentFonts = "Content Fonts";
        Object contentFontsObj = this.themeDict().objectForKey(contentFonts);
        if (contentFontsObj == null) {
            return;
        }
        Dictionary contentFontsDict = (Dictionary) contentFontsObj;
        // allKeys is cast to ArrayList; each value must be a String file name.
        ArrayList<String> keys = (ArrayList<String>) contentFontsDict.allKeys();
        for (String key : keys) {
            String value = assetURLIfExists((String) contentFontsDict.objectForKey(key));
            if (value != null) {
                PPLog.Log("Rewriting font %s to %s", key, value);
                PPFileURLCache.addRewrite(".*\\.css",
                    "local\\s*\\(\\s*(['\"])" + key + "\\1\\s*\\)",
                    "url('" + value + "')");
            }
        }
    }

    /**
     * Density only, with no device factor; used for elevation and small paddings that should not
     * shrink on phones.
     */
    public float scaleToDisplayDensity(float value) {
        return value * displayDensity();
    }

    /**
     * Density times device factor; for example, 20 on a phone with density 2 becomes 20 × 2 × 0.75
     * = 30 px.
     */
    public float scaleToDisplaySize(float value) {
        return scaleToDisplayDensity(value) * displayScale();
    }

    /**
     * Reads a string such as "Picker.LockOrientation", which falls back to "LockOrientation". It
     * compares case-insensitively with PORTRAIT and LANDSCAPE; any other value, including the
     * empty default, leaves the orientation unchanged. An IllegalStateException from
     * setRequestedOrientation is ignored.
     */
    public void setOrientation(Activity activity, String key) {
        String orientation;
        orientation = currentTheme().stringForKey(key, "");
        try {
            if (orientation.toUpperCase(Locale.getDefault()).equals("PORTRAIT")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation.toUpperCase(Locale.getDefault()).equals("LANDSCAPE")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (java.lang.IllegalStateException e) {}
    }

    /**
     * May return NO_COLOR when neither Settings.BackgroundColor nor SecondaryBackgroundColor is
     * set.
     */
    public int settingsBackgroundColor() {
        return colorForKey("Settings.BackgroundColor");
    }

    /**
     * Falls back to defaultLinkColor rather than to a contrast color.
     */
    public int settingsLinkTextColor() {
        int result = colorForKey("Settings.LinkTextColor");
        if (result == PPColorUtils.NO_COLOR) {
            result = defaultLinkColor();
        }
        return result;
    }

    /**
     * When unset, the color is computed for the settings background, which may itself be NO_COLOR.
     */
    public int settingsTextColor() {
        int result = colorForKey("Settings.TextColor");
        if (result == PPColorUtils.NO_COLOR) {
            result = PPColorUtils.textColorForBackgroundColor(settingsBackgroundColor());
        }
        return result;
    }

    /**
     * Reads name.Font, name.FontSize, name.BackgroundColor, name.OutlineColor, name.TextColor and
     * name.AllCaps. Fallbacks let, for example, Document.ActionButton inherit from PrimaryButton
     * and then from ButtonColor or PrimaryColor. The background comes from the theme, then the
     * caller's default, then light gray. Text defaults to contrast with that background.
     */
    public void styleButtonWithName(final Button button, String name, int defaultBackgroundColor) {
        Font fontWithName = fontForKey(PPStringUtils.machineFormat("%s.Font", name));
        button.setTypeface(fontWithName.typeface);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontWithName.size);

        if (defaultBackgroundColor == PPColorUtils.NO_COLOR) {
            defaultBackgroundColor = Color.LTGRAY;
        }

        int bgColor = colorForKey(PPStringUtils.machineFormat("%s.BackgroundColor", name));
        if (bgColor == PPColorUtils.NO_COLOR) {
            bgColor = defaultBackgroundColor;
        }

        int outlineColor = colorForKey(PPStringUtils.machineFormat("%s.OutlineColor", name));
        int textColor = colorForKey(PPStringUtils.machineFormat("%s.TextColor", name));
        if (textColor == PPColorUtils.NO_COLOR) {
            textColor = PPColorUtils.textColorForBackgroundColor(bgColor);
        }

        final int sdk = android.os.Build.VERSION.SDK_INT;
        // Elevation is added only when the view has none, so a value set in the layout is kept.
        // getElevation exists from Lollipop on, hence the SDK check.
        if (sdk >= Build.VERSION_CODES.LOLLIPOP && button.getElevation() == 0f)
            button.setElevation(scaleToDisplayDensity(4));

        // All-caps defaults to true when no AllCaps entry resolves.
        button.setAllCaps(booleanForKey(PPStringUtils.machineFormat("%s.AllCaps", name), true));

        // The outline is drawn only on a GradientDrawable background. A 1-pixel stroke is set when
        // OutlineColor resolves, and it is cleared otherwise, so restyling a button removes a
        // previous outline.
        GradientDrawable gradientBackground = setMaterialBackgroundColor(button, bgColor);
        if (gradientBackground != null) {
            if (outlineColor != PPColorUtils.NO_COLOR)
                gradientBackground.setStroke(1, outlineColor);
            else
                gradientBackground.setStroke(0, 0);
        }

        // The highlight is derived from the background, not the text color, so selections stay
        // visible against the button fill.
        button.setTextColor(textColor);
        button.setHighlightColor(PPColorUtils.highlightColorForColor(bgColor));
        button.setIncludeFontPadding(false);
    }

    public void styleFullscreenImageView(ImageViewController controller) {
        controller.setBackgroundColor(colorForKey("ImageViewer.BackgroundColor", Color.BLACK));

        controller.setCaptionOverlaysImage(booleanForKey("ImageViewer.Caption.ShouldOverlayImage", true));

        controller.setShowsPositionIndicator(booleanForKey("ImageViewer.Position.Show", true));

        if (booleanForKey("ImageViewer.Caption.Show", true) == false) {
            controller.captionLabel().setBackgroundColor(Color.TRANSPARENT);
            controller.captionLabel().setTextColor(Color.TRANSPARENT);
        } else {
            int backgroundColor = colorForKey("ImageViewer.Caption.BackgroundColor");
            if (backgroundColor != PPColorUtils.NO_COLOR) {
                controller.captionLabel().setBackgroundColor(backgroundColor);
            }
            controller.captionLabel().setTextColor(colorForKey("ImageViewer.Caption.TextColor", Color.WHITE));
            // Only a configured caption font replaces the label's own font; otherwise the label
            // keeps the font it already has.
            Font font = fontForKeyIfItExists("ImageViewer.Caption.Font", DEFAULT_FONT_SIZE);
            if (null != font) {
                controller.captionLabel().setFont(font);
            }
            // Defaults to 2 caption lines on phones and 5 on tablets.
            int captionLines = intForKey("ImageViewer.Caption.NumberOfLines", isPhone() ? 2 : 5);
            controller.captionLabel().setMaxLines(captionLines);
        }

        if(booleanForKey("ImageViewer.Copyright.Show", true) == false) {
            controller.copyrightLabel().setBackgroundColor(Color.TRANSPARENT);
            controller.copyrightLabel().setTextColor(Color.TRANSPARENT);
        } else {
            controller.copyrightLabel().setBackgroundColor(colorForKey("ImageViewer.Copyright.BackgroundColor", Color.TRANSPARENT));
            controller.copyrightLabel().setTextColor(colorForKey("ImageViewer.Copyright.TextColor", Color.WHITE));
            Font copyrightFont = fontForKeyIfItExists("ImageViewer.Copyright.Font", DEFAULT_FONT_SIZE - 4);
            if (null != copyrightFont) {
                controller.copyrightLabel().setFont(copyrightFont);
            }
        }
    }

    /**
     * backgroundColor is used only to choose a contrasting text color; the label itself is made
     * transparent. The text is limited to one line and ellipsized at the end.
     */
    public void styleLabelWithName(Label label, String styleName, float fallbackFontSize, int backgroundColor) {
        int textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int themedTextColor = colorForKey(PPStringUtils.machineFormat("%s.TextColor", styleName));
        label.setTextColor(themedTextColor != PPColorUtils.NO_COLOR ? themedTextColor : textColor);
        label.setBackgroundColor(Color.TRANSPARENT);
        label.setFont(fontForKey(PPStringUtils.machineFormat("%s.Font", styleName), fallbackFontSize));

        label.setGravity(4);

        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Reads prefix.SearchControl.* keys; for prefix "Document" these fall back to
     * Document.Popovers keys and then to base colors. The search bar's text color is computed from
     * its current background, which must be a ColorDrawable for the cast. Title lines default to 1
     * and result lines to 2, and a value of 1 also switches the label to single-line mode.
     */
    public void styleSearchControl(SearchControl searchControl, String themePrefix) {
        //get values from the theme
        int backgroundColor = colorForKey(PPStringUtils.machineFormat("%s.SearchControl.BackgroundColor", themePrefix));
        int selectionBackgroundColor = colorForKey(PPStringUtils.machineFormat("%s.SearchControl.SelectionBackgroundColor", themePrefix));
        int highlightColor = colorForKey(PPStringUtils.machineFormat("%s.SearchControl.HighlightColor", themePrefix));

        searchControl.setBackgroundColor(backgroundColor);
        searchControl.searchBar().setTextColor(PPColorUtils.textColorForBackgroundColor(((ColorDrawable)searchControl.searchBar().getBackground()).getColor()));
        searchControl.searchBar().setPadding(0, (int)currentTheme().scaleToDisplayDensity(8), 0, 0);
        searchControl.setResultBackgroundColor(backgroundColor);
        searchControl.setSelectedResultBackgroundColor(selectionBackgroundColor);

        if (highlightColor != PPColorUtils.NO_COLOR) {
            searchControl.setHighlightColor(highlightColor);
            searchControl.setActiveHighlightColor(highlightColor);
        } // else use default colors

        // Do we want to show page titles? Default yes.
        Boolean showPageTitles = (Boolean)entryForKey(PPStringUtils.machineFormat("%s.SearchControl.ShowTitle", themePrefix));
        // ShowTitle must be a Boolean entry if present; a missing entry means titles are shown.
        searchControl.setShowPageTitles(showPageTitles == null || showPageTitles);

        // The search icon is padded by 10, 20, 30 and 20 pixels on left, top, right and bottom, so
        // a 24×24 bitmap grows to 64×64.
        searchControl.setSearchIconImage(padDrawableImageResource(getContext().getResources(), R.drawable.search, 10, 20, 30, 20,
            Color.parseColor("#0000FFFF")));

        // Chose 1 line if unspecified in the theme.
        int titleTextColor = colorForKey(PPStringUtils.machineFormat("%s.SearchControl.Title.TextColor", themePrefix));
        if (titleTextColor == PPColorUtils.NO_COLOR)
            titleTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int titleTextLines = intForKey(PPStringUtils.machineFormat("%s.SearchControl.Title.NumberOfLines", themePrefix), 1);
        searchControl.titleLabel().setTextColor(titleTextColor);
        searchControl.titleLabel().setSingleLine(titleTextLines == 1);
        searchControl.titleLabel().setMaxLines(titleTextLines);
        searchControl.titleLabel().setEllipsize(TextUtils.TruncateAt.END);
        // Chose 2 lines if unspecified in the theme.
        int resultTextColor = colorForKey(PPStringUtils.machineFormat("%s.SearchControl.TextColor", themePrefix));
        if (resultTextColor == PPColorUtils.NO_COLOR)
            resultTextColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int resultTextLines = intForKey(PPStringUtils.machineFormat("%s.SearchControl.NumberOfLines", themePrefix), 2);
        searchControl.resultLabel().setTextColor(resultTextColor);
        searchControl.resultLabel().setSingleLine(resultTextLines == 1);
        searchControl.resultLabel().setMaxLines(resultTextLines);
        searchControl.resultLabel().setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Uses filterName.Font and filterName.TextColor together with the shared Settings background
     * colors. The selected look applies only when menuItem is the same object as selectedMenuItem
     * and pressed is true. Its text color is computed for the selection background, and any themed
     * selection text color is not read.
     */
    public void styleSettingsMenuItems(TextView menuItem, TextView selectedMenuItem, boolean pressed, String filterName) {
        PPTheme theme = currentTheme();

        Font font = theme.fontForKey(String.format((Locale) null, "%s.Font", filterName));
        menuItem.setTypeface(font.typeface);
        menuItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

        int backgroundColor = theme.colorForKey("Settings.BackgroundColor");
        int selectionBackgroundColor = theme.colorForKey("Settings.SelectionBackgroundColor");
        int textColor = theme.colorForKey(String.format((Locale) null, "%s.TextColor", filterName));

        if ((menuItem == selectedMenuItem) && pressed) {
            int selectTextColor = PPColorUtils.textColorForBackgroundColor(selectionBackgroundColor);
            menuItem.setTextColor(selectTextColor);
            setMaterialBackgroundColor(menuItem, selectionBackgroundColor);
        } else {
            // An unset filter text color falls back to settingsTextColor, which in turn may derive
            // from the settings background.
            menuItem.setTextColor(textColor == PPColorUtils.NO_COLOR ? theme.settingsTextColor() : textColor);
            setMaterialBackgroundColor(menuItem, backgroundColor);
        }
    }

    /**
     * Reads prefix.SoundPlayer.* keys. The three background colors are applied only when they
     * resolve, so unset ones keep the player's defaults. Text, title, artist and animation colors
     * fall back to contrast with the matching background. Title and artist fonts default to 18 and
     * 15 units before scaling.
     */
    public void styleSoundPlayer(SoundPlayerControl soundPlayer, String themePrefix) {
        int backgroundColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.BackgroundColor", themePrefix));
        int selectionBackgroundColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.SelectionBackgroundColor", themePrefix));
        int activePageBackgroundColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.ActivePageBackgroundColor", themePrefix));

        if (backgroundColor != PPColorUtils.NO_COLOR) {
            soundPlayer.setBackgroundColor(backgroundColor);
        }
        if (selectionBackgroundColor != PPColorUtils.NO_COLOR) {
            soundPlayer.setSelectedBackgroundColor(selectionBackgroundColor);
        }
        if (activePageBackgroundColor != PPColorUtils.NO_COLOR) {
            soundPlayer.setActivePageBackgroundColor(activePageBackgroundColor);
        }

        int iconColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.TextColor", themePrefix));
        if (iconColor == PPColorUtils.NO_COLOR) {
            iconColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        soundPlayer.setIconColor(iconColor);

        int activePageTextColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.ActivePageTextColor", themePrefix));
        if (activePageTextColor == PPColorUtils.NO_COLOR) {
            activePageTextColor = PPColorUtils.textColorForBackgroundColor(activePageBackgroundColor);
        }
        soundPlayer.setActivePageTextColor(activePageTextColor);

        Font titleLabelFont = fontForKey(PPStringUtils.machineFormat("%s.SoundPlayer.TitleLabel.Font", themePrefix), 18);
        soundPlayer.titleLabel().setFont(titleLabelFont);
        int titleColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.TitleLabel.TextColor", themePrefix));
        if (titleColor == PPColorUtils.NO_COLOR) {
            titleColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        soundPlayer.titleLabel().setTextColor(titleColor);

        Font artistLabelFont = fontForKey(PPStringUtils.machineFormat("%s.SoundPlayer.ArtistLabel.Font", themePrefix), 15);
        soundPlayer.artistLabel().setFont(artistLabelFont);
        int artistLabelColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.ArtistLabel.TextColor", themePrefix));
        if (artistLabelColor == PPColorUtils.NO_COLOR) {
            artistLabelColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        }
        soundPlayer.artistLabel().setTextColor(artistLabelColor);

        int playingAnimationColor = colorForKey(PPStringUtils.machineFormat("%s.SoundPlayer.PlayingAnimationColor", themePrefix));
        if (playingAnimationColor == PPColorUtils.NO_COLOR) {
            playingAnimationColor = PPColorUtils.textColorForBackgroundColor(selectionBackgroundColor);
        }
        soundPlayer.setPlayingAnimationColor(playingAnimationColor);

        // Frames named playing-animation1, playing-animation2 and so on are decoded again on every
        // call. The player's own images stay when none exist.
        Bitmap[] images = animationImages("playing-animation");
        if (images != null) {
            soundPlayer.setPlaybackImages(images);
        }
    }

    /**
     * A Switch is a TextView subclass, so it gets themed text color, font and a transparent
     * background under the prefix keys.
     */
    public void styleSwitch(Switch switch_, String themePrefix) {
        styleTextViewWithName(switch_, themePrefix);
    }

    /**
     * Does nothing for a null label. It uses only the pull-state keys, with a black background by
     * default. The text color comes from the theme, then contrast with that background, then
     * #CCCCCC.
     */
    public void styleTableOfContentsRefresh(Label label) {
        if (label == null)
            return;

        Font labelFont = fontForKey("TableOfContents.PullToRefresh.Label.PullToRefresh.Font", DEFAULT_FONT_SIZE);
        label.setFont(labelFont);
        int backgroundColor = colorForKey("TableOfContents.PullToRefresh.BackgroundColor.PullToRefresh", Color.BLACK);
        int textColor = colorForBackgroundColor(colorForKey("TableOfContents.PullToRefresh.Label.PullToRefresh.TextColor"), backgroundColor);
        label.setBackgroundColor(backgroundColor);
        label.setTextColor(textColor);
    }

    /**
     * The themed background is used only to pick a contrast text color; the view itself is set
     * transparent. The font size defaults to 16 units.
     */
    public void styleTextViewWithName(TextView target, String themePrefix) {
        int bgColor = colorForKey(PPStringUtils.machineFormat("%s.BackgroundColor", themePrefix));
        int defaultTextColor = PPColorUtils.textColorForBackgroundColor(bgColor);
        int textColor = colorForKey(PPStringUtils.machineFormat("%s.TextColor", themePrefix));
        if (textColor == PPColorUtils.NO_COLOR) {
            textColor = defaultTextColor;
        }
        target.setTextColor(textColor);
        target.setBackgroundColor(Color.TRANSPARENT);
        Font font = fontForKey(PPStringUtils.machineFormat("%s.Font", themePrefix));
        target.setTypeface(font.typeface);
        target.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }


    /**
     * Like styleLabelWithName but for a plain TextView: the caller's background picks the contrast
     * color, and no gravity, line limit or ellipsis is set.
     */
    public void styleTextViewWithName(TextView textView, String styleName, float fallbackFontSize, int backgroundColor) {
        int textColor = PPColorUtils.textColorForBackgroundColor(backgroundColor);
        int themedTextColor = colorForKey(PPStringUtils.machineFormat("%s.TextColor", styleName));
        textView.setTextColor(themedTextColor != PPColorUtils.NO_COLOR ? themedTextColor : textColor);
        textView.setBackgroundColor(Color.TRANSPARENT);
        Font font = fontForKey(PPStringUtils.machineFormat("%s.Font", styleName), fallbackFontSize);
        textView.setTypeface(font.typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }


    /**
     * 20 units, scaled; the icon margin reuses it.
     */
    float tocGutter() {
        return scaleToDisplaySize(20);
    }

    /**
     * Kept equal to the gutter so icons align with the text margin.
     */
    float tocIconMargin() {
        return tocGutter();
    }

    /**
     * TableOfContents.IconSize has no keysMap entry, so only the plain key or its device variant
     * applies, defaulting to 30. Unlike fontSizeForKey, small values are not replaced and
     * FontScale is not applied.
     */
    float tocIconSize() {
        return scaleToDisplaySize(floatForKey("TableOfContents.IconSize", 30));
    }

    /**
     * Returns the dimension in pixels with its fraction kept, and without the phone 0.75 factor
     * that scaleToDisplaySize applies.
     */
    public float toolbarHeight() {
        return getContext().getResources().getDimension(R.dimen.toolbar_height);
    }

    /**
     * 16 units of top margin, scaled by density and device factor.
     */
    float upperGutter() {
        return scaleToDisplaySize(16);
    }
}
