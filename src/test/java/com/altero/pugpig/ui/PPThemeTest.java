/*
 * Covers how PPTheme loads its values from the app's assets and then from a downloaded bundle's
 * plist. It also covers how colours and fonts are resolved through key fallbacks and scaling, how
 * a style block is put into HTML, how themed buttons and text views are built, and how
 * content-font CSS is rewritten. Each test first clears the singleton by reflection, then writes
 * any bundle theme before the first call to currentTheme, so the theme loads with that file in
 * place.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.products.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTypeface.FontDesc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PPThemeTest {

	/**
	 * The asset theme's primary colour, as seen before any bundle file exists.
	 */
	private static final int PRIMARY = Color.parseColor("#1565C0");

	@Before
	public void startWithoutTheme() throws Exception {
		// The theme is a process-wide singleton: each test starts as a new process would.
		Field shared = PPTheme.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		// The field is static, so both the target and the new value are null.
		shared.set(null, null);
	}

	// A downloaded bundle's theme, as the dynamic bundle folder holds it.
	private static void writeBundleTheme(String entries) throws IOException {
		// The file lives under the app's files directory, and mkdirs creates the folders on the
		// first write.
		File file = new File(Application.context().getFilesDir(), "DynamicBundle/assets/Theme.plist");
		file.getParentFile().mkdirs();
		// Each test's entries are wrapped in a minimal UTF-8 plist dict.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
			+ entries + "</dict></plist>").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loadsTheAssetThemeThenTheDownloadedOne() throws IOException {
		PPTheme theme = PPTheme.currentTheme();
		assertEquals(PRIMARY, theme.colorForKey("PrimaryColor"));

		writeBundleTheme("<key>PrimaryColor</key><string>#00FF00</string>");
		PPTheme.reloadTheme();
		// reloadTheme updates the existing instance in place instead of replacing it.
		assertSame(theme, PPTheme.currentTheme());
		assertEquals(Color.GREEN, theme.colorForKey("PrimaryColor"));

		// The same theme file is not read again: its colours stay as loaded.
		writeBundleTheme("<key>PrimaryColor</key><string>#0000FF</string>");
		PPTheme.reloadTheme();
		assertEquals(Color.GREEN, theme.colorForKey("PrimaryColor"));
	}

	@Test
	public void colorsFollowDeviceSuffixesFallbacksAndNames() throws IOException {
		writeBundleTheme("<key>PrimaryBackgroundColor</key><string>#123456</string>"
			+ "<key>SecondaryColor</key><string>#0000FF</string>"
			+ "<key>SecondaryColor~phone</key><string>#00FF00</string>"
			+ "<key>Alert.TextColor</key><string>redColor</string>");
		PPTheme theme = PPTheme.currentTheme();

		// Picker.BackgroundColor has no entry of its own and falls back to PrimaryBackgroundColor.
		assertEquals(Color.parseColor("#123456"), theme.colorForKey("Picker.BackgroundColor"));
		// Picker.IconColor falls back to SecondaryColor, whose phone entry wins.
		assertEquals(Color.GREEN, theme.colorForKey("Picker.IconColor"));
		// A colour name is accepted in place of a hex string.
		assertEquals(Color.RED, theme.colorForKey("Alert.TextColor"));
		// For Alert.BackgroundColor the one-argument lookup yields 65793, while the two-argument
		// form gives the caller's default.
		assertEquals(65793, theme.colorForKey("Alert.BackgroundColor"));
		assertEquals(Color.CYAN, theme.colorForKey("Alert.BackgroundColor", Color.CYAN));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void fontsComeFromAssetsOrSansSerifScaledToTheDisplay() throws IOException {
		writeBundleTheme("<key>FontName</key><string>DejaVuSans</string>"
			+ "<key>BoldFontName</key><string>Missing-Bold</string>"
			+ "<key>FontScale</key><real>1.5</real>"
			+ "<key>Settings.FontSize</key><integer>20</integer>");
		PPTheme theme = PPTheme.currentTheme();

		// 20 × FontScale 1.5 × density 2 × phone scale 0.75
		Font font = theme.fontForKey("Settings.Font");
		assertEquals(45f, font.size, 0.01f);
		// DejaVuSans is loaded from the assets, and the shadow records its name and style.
		assertEquals(new FontDesc("DejaVuSans", Typeface.NORMAL), shadowOf(font.typeface).getFontDescription());

		Font bold = theme.fontForKey("Settings.Menu.Font");
		// The menu font uses the same scaling and comes to 36.
		assertEquals(36f, bold.size, 0.01f);
		// Missing-Bold cannot be loaded, so the bold font becomes the bold system sans-serif.
		assertEquals(new FontDesc("Sans-Serif", Typeface.BOLD), shadowOf(bold.typeface).getFontDescription());
	}

	@Test
	public void htmlGetsTheStyleBlockInItsHead() {
		// The closing head tag is matched regardless of case, and the style block goes right
		// before it.
		String head = PPTheme.styleHtmlString(new StringBuilder("<html><head><title>t</title></HEAD><body>x</body></html>"), "Settings").toString();
		assertTrue(head, head.startsWith("<html><head><title>t</title><style>"));
		assertTrue(head, head.endsWith("</style></HEAD><body>x</body></html>"));
		// With no bundle file in this test, these values come from the asset theme alone.
		assertTrue(head, head.contains("font-family: \"DejaVuSans\"; src: url(\"file:///android_asset/DejaVuSans.ttf\")"));
		assertTrue(head, head.contains("background-color:#EEEEEE; color:#000000; font-family:\"DejaVuSans\"; font-size:16px;"));

		// With a body tag but no head, a head holding the style is inserted before the body, again
		// matched regardless of case.
		String body = PPTheme.styleHtmlString(new StringBuilder("<html><Body>x</Body></html>"), "Settings").toString();
		assertTrue(body, body.startsWith("<html><head><style>"));
		assertTrue(body, body.endsWith("</style></head><Body>x</Body></html>"));

		// Text with neither tag is returned unchanged.
		assertEquals("<p>x</p>", PPTheme.styleHtmlString(new StringBuilder("<p>x</p>"), "Settings").toString());
	}

	@Test
	public void buttonWithNameIsAThemedButtonOnTheTopActivity() {
		// buttonWithName builds on the topmost activity, so one must be running.
		Robolectric.buildActivity(Activity.class).setup();
		// The Rect's width of 100 becomes the button's layout width.
		Button button = PPTheme.currentTheme().buttonWithName("Document.ActionButton", new Rect(0, 0, 100, 40), 65793);

		// The colour goes onto the layout's ripple background layer, keeping the ripple.
		GradientDrawable background = (GradientDrawable)((RippleDrawable)button.getBackground()).findDrawableByLayerId(R.id.background);
		assertEquals(PRIMARY, background.getColor().getDefaultColor());
		assertEquals(Color.WHITE, button.getCurrentTextColor());
		assertTrue(button.isAllCaps());
		assertEquals(100, button.getLayoutParams().width);
	}

	@Test
	public void textViewDeclaredInXmlStylesItselfFromItsThemePrefix() throws IOException {
		writeBundleTheme("<key>Caption.BackgroundColor</key><string>#FFFF00</string>"
			+ "<key>Caption.TextColor</key><string>#0000FF</string>"
			+ "<key>Caption.FontSize</key><integer>20</integer>");
		// The theme_prefix attribute makes the view look up its keys under Caption.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.theme_prefix, "Caption").build();
		PPTextView view = new PPTextView(Application.context(), attrs);

		assertEquals(Color.BLUE, view.getCurrentTextColor());
		assertEquals(Color.YELLOW, ((ColorDrawable)view.getBackground()).getColor());
		// A font size of 20 at density 1 and the phone scale of 0.75 gives 15 pixels.
		assertEquals(15f, view.getTextSize(), 0.01f);
	}

	@Test
	public void contentFontsBecomeCssRewritesToTheirAssets() throws IOException {
		writeBundleTheme("<key>Content Fonts</key><dict>"
			+ "<key>Body Font</key><string>DejaVuSans.ttf</string>"
			+ "<key>Gone Font</key><string>Gone.ttf</string></dict>");
		// Registering maps each content font name to its asset file for the rewrite below.
		PPTheme.currentTheme().registerContentFonts();

		URL css = new URL("http://edition.invalid/ed/style.css");
		// The stylesheet is placed in the shared URL cache under its URL, so the protocol serves
		// it from there.
		FileURLCache.sharedCache().setData("a { src: local('Body Font'); } b { src: local(\"Gone Font\"); }"
			.getBytes(StandardCharsets.UTF_8), css);
		InputStream served = PugpigURLCacheProtocol.responseForURL(css).getData();
		// local('Body Font') is rewritten to the asset's file URL, keeping its single quotes,
		// while Gone Font is left exactly as written.
		assertEquals("a { src: url('file:///android_asset/DejaVuSans.ttf'); } b { src: local(\"Gone Font\"); }",
			new String(served.readAllBytes(), StandardCharsets.UTF_8));
	}
}
