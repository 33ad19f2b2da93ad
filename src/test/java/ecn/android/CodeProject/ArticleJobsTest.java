/*
 * Checks article reading against the pages SiteStandIn serves: the parsed body, id and type, links
 * and anchors, Back history, the page cache, the article history and the session saved at close.
 * Each test starts from OpenArticle or Start and waits on CurrentArticleInfo or on the account
 * text, since pages load on other threads.
 */
package ecn.android.CodeProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ArticleJobsTest extends AppTest
{
	@Test
	public void ArticleShowsTitleRatingAndBody() throws Exception
	{
		OpenArticle();
		// Tab 1 is the article tab; opening an article switches to it.
		assertEquals(1, Actv.tabHost.getCurrentTab());
		assertEquals("1001", Actv.CurrentArticleInfo.ArticleId);
		// 1 is ArticleProcessor.TYPE_ARTICLE, chosen from an /Articles/ canonical path and a title
		// without "[Technical Blog]".
		assertEquals(1, Actv.CurrentArticleInfo.ArticleType);
		String Texts = Texts(Actv.ArticleLayout);
		// Texts ends each view with a newline, so each string must end where a view ends, e.g.
		// "Usage\n" is the heading itself; the bullet and "1. " show AddList's markers.
		for (String Expected : new String[] { "Intro to Widgets\nRating: 4.50 (2 votes)\n", "\u2022 Jump to Usage\n",
				"A widget is a small part of a user interface that does one thing well.\n", "Building a widget\n",
				"1. Add a Click() method.\n", "Usage\n" })
			assertTrue(Expected, Texts.contains(Expected));
		TextView Code = null;
		for (TextView View : TextViews(Actv.ArticleLayout))
			if (View.getText().toString().startsWith("public class Widget"))
				Code = View;
		// The code block is found by its first line and must be monospace, as AddCode sets.
		assertNotNull(Code);
		assertEquals(Typeface.MONOSPACE, Code.getTypeface());
		ImageView Image = null;
		for (int i = 0; i < Actv.ArticleLayout.getChildCount(); i++)
			if (Actv.ArticleLayout.getChildAt(i) instanceof ImageView)
				Image = (ImageView)Actv.ArticleLayout.getChildAt(i);
		final ImageView TheImage = Image;
		// The image loads separately from the text, so the test waits before reading the sample
		// image's width.
		WaitFor(() -> TheImage.getDrawable() != null);
		assertEquals(120, TheImage.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void TypeComesFromTheCanonicalPathAndTitle() throws Exception
	{
		Start();
		Tap(Actv.LatestTipTricksList, "Faster String Joins");
		WaitForArticle("Faster String Joins");
		assertEquals("1003", Actv.CurrentArticleInfo.ArticleId);
		// 3 is TYPE_TIP_TRICK, from the /Tips/ canonical path.
		assertEquals(3, Actv.CurrentArticleInfo.ArticleType);
		Tap(Actv.LatestTechBlogsList, "Notes on Caching");
		// The "[Technical Blog]" mark in the title makes the type 2.
		WaitForArticle("Notes on Caching [Technical Blog]");
		assertEquals(2, Actv.CurrentArticleInfo.ArticleType);
	}

	@Test
	public void LinksScrollToAnchorsAndOpenArticlesProfilesAndTheBrowser() throws Exception
	{
		OpenArticle();
		// Anchor names are stored lower-cased, so "usage" finds the heading's view.
		View Usage = Actv.CurrentArticleInfo.Anchors.get("usage");
		assertTrue(Texts(Usage).startsWith("Usage"));
		ClickLink(Actv.ArticleLayout, "Jump to Usage");
		// An in-page link scrolls the article instead of loading a page.
		WaitFor(() -> Actv.ArticleScrollView.getScrollY() > 0);
		Back();
		// The first Back undoes the jump and keeps the same article.
		assertEquals(0, Actv.ArticleScrollView.getScrollY());
		assertEquals("Intro to Widgets", Actv.CurrentArticleInfo.ArticleTitle);

		ClickLink(Actv.ArticleLayout, "the widget standard");
		Intent Browser = shadowOf(Actv).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, Browser.getAction());
		// A link off the site is handed to the browser as an ACTION_VIEW intent.
		assertTrue(Browser.getDataString().startsWith("http://example.org/widgets"));

		ClickLink(Actv.ArticleLayout, "Bob");
		// A member link opens the account tab, 4.
		assertEquals(4, Actv.tabHost.getCurrentTab());
		WaitFor(() -> Texts(Actv.AccountLayout).contains("Bob keeps caches fresh."));

		// The next link is in the article layout, so the article tab is shown again first.
		Actv.tabHost.setCurrentTab(1);
		ClickLink(Actv.ArticleLayout, "Widget Testing");
		WaitForArticle("Widget Testing");
	}

	@Test
	public void BackWalksBackThroughArticlesAndProfilesThenHome() throws Exception
	{
		OpenArticle();
		ClickLink(Actv.ArticleLayout, "Widget Testing");
		WaitForArticle("Widget Testing");
		// Back from the second article returns to the first on tab 1; Back from the first goes
		// home to tab 0.
		Back();
		WaitForArticle("Intro to Widgets");
		assertEquals(1, Actv.tabHost.getCurrentTab());
		Back();
		assertEquals(0, Actv.tabHost.getCurrentTab());

		Actv.tabHost.setCurrentTab(1);
		ClickLink(Actv.ArticleLayout, "Bob");
		WaitFor(() -> Texts(Actv.AccountLayout).contains("Bob keeps caches fresh."));
		ClickLink(Actv.AccountLayout, "Alice");
		WaitFor(() -> Texts(Actv.AccountLayout).contains("Alice builds widgets"));
		// Profiles keep their own Back history on tab 4, and Back from the first profile goes
		// home.
		Back();
		WaitFor(() -> Texts(Actv.AccountLayout).contains("Bob keeps caches fresh."));
		assertEquals(4, Actv.tabHost.getCurrentTab());
		Back();
		assertEquals(0, Actv.tabHost.getCurrentTab());
	}

	@Test
	public void ArticlesComeFromTheCacheUntilRefreshed() throws Exception
	{
		OpenArticle();
		String Url = Actv.CurrentArticleUrl;
		// The cached copy is edited in place, so the next load from the cache shows "Cached copy".
		File Cached = Actv.GetFileCache().getPageFile(Url);
		Files.write(Cached.toPath(), new String(Files.readAllBytes(Cached.toPath()), StandardCharsets.UTF_8)
			.replace("Intro to Widgets</h1>", "Cached copy</h1>").getBytes(StandardCharsets.UTF_8));
		ClickLink(Actv.ArticleLayout, "Widget Testing");
		WaitForArticle("Widget Testing");
		Back();
		// Going back loads from the cache, so the edited title appears.
		WaitForArticle("Cached copy");
		// Menu item 1 reloads from the site and rewrites the cached file with the real title.
		shadowOf(Actv).clickMenuItem(1);
		WaitForArticle("Intro to Widgets");
		assertTrue(new String(Files.readAllBytes(Cached.toPath()), StandardCharsets.UTF_8).contains("Intro to Widgets</h1>"));
	}

	@Test
	public void HistoryListsArticlesNewestFirstAndOpensAPick() throws Exception
	{
		OpenArticle();
		ClickLink(Actv.ArticleLayout, "Widget Testing");
		WaitForArticle("Widget Testing");
		// Menu item 11 opens the history dialog, newest first.
		shadowOf(Actv).clickMenuItem(11);
		ShadowAlertDialog History = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("Widget Testing", "Intro to Widgets"), Arrays.asList(History.getItems()).stream().map(Object::toString).collect(java.util.stream.Collectors.toList()));
		// Item 1 is the older of the two, the first article read.
		History.clickOnItem(1);
		WaitForArticle("Intro to Widgets");
	}

	@Test
	public void HistoryKeeps25AndDropsTheOldestFromTheCache() throws Exception
	{
		OpenArticle();
		File Page = Actv.GetFileCache().getPageFile(Actv.CurrentArticleUrl);
		File Image = Actv.GetFileCache().getImageFile(CodeProjectActivity.MakeURL("/images/widget.png"));
		// Waits until the image is in the cache, so its removal below means something.
		WaitFor(() -> Image.exists());
		// Twenty-five more articles push the first one out of the 25-entry history, which also
		// deletes its cached page and image.
		for (int Id = 2001; Id <= 2025; Id++)
		{
			Actv.HandleLinkClick("/Articles/" + Id + "/Widget-Note");
			WaitForArticle("Widget note " + Id);
		}
		assertEquals(25, Actv.ArticleHistory_Urls.size());
		// Index 0 holds the oldest article kept, now note 2001.
		assertEquals("Widget note 2001", Actv.ArticleHistory_Titles.get(0));
		assertFalse(Page.exists());
		assertFalse(Image.exists());
		ArrayList<String> Titles = new ArrayList<String>(Actv.ArticleHistory_Titles);
		// The history outlives the activity and is back after a new Start.
		Controller.pause().stop().destroy();
		Start();
		assertEquals(Titles, Actv.ArticleHistory_Titles);
	}

	@Test
	public void SessionIsRestoredAtTheNextStart() throws Exception
	{
		OpenArticle();
		ArrayList<String> Read = new ArrayList<String>(Arrays.asList(Actv.CurrentArticleUrl));
		ClickLink(Actv.ArticleLayout, "Widget Testing");
		WaitForArticle("Widget Testing");
		Read.add(Actv.CurrentArticleUrl);
		// Ids in a mixed order check that visit order is restored, not sorted order.
		for (int Id : new int[] { 2011, 2003, 2020, 2007 })
		{
			Actv.HandleLinkClick("/Articles/" + Id + "/Widget-Note");
			WaitForArticle("Widget note " + Id);
			Read.add(Actv.CurrentArticleUrl);
		}
		ArrayList<String> Profiles = new ArrayList<String>();
		for (int Id : new int[] { 2004, 2001, 2005, 2002, 2003 })
		{
			Actv.HandleLinkClick("/Members/Member" + Id);
			WaitFor(() -> Texts(Actv.AccountLayout).contains("Member" + Id));
			Profiles.add(Actv.CurrentAccountUrl);
		}
		// Set directly, without a logon, to check that it is restored.
		Actv.LoggedIn = true;
		Controller.pause().stop().destroy();

		Start();
		// The new start reopens the last article and shows the account tab that was last in use.
		WaitForArticle("Widget note 2007");
		assertEquals(4, Actv.tabHost.getCurrentTab());
		assertEquals(Read, Actv.ArticleHistory_Urls);
		assertTrue(Actv.LoggedIn);
		// Steps back from the second-newest profile, since the newest is the one shown.
		for (int i = Profiles.size() - 2; i >= 0; i--)
		{
			Back();
			assertEquals(Profiles.get(i), Actv.CurrentAccountUrl);
		}
		Actv.tabHost.setCurrentTab(1);
		for (int i = Read.size() - 2; i >= 0; i--)
		{
			Back();
			assertEquals(Read.get(i), Actv.CurrentArticleUrl);
		}
		WaitForArticle("Intro to Widgets");

		// A close time 31 minutes back makes the next start drop the login; it is written both
		// before and after destroy so that the next Start reads the old time whatever closing
		// stores.
		Prefs().edit().putLong("CloseTime", System.currentTimeMillis() - 31 * 60 * 1000).commit();
		Controller.pause().stop().destroy();
		Prefs().edit().putLong("CloseTime", System.currentTimeMillis() - 31 * 60 * 1000).commit();
		Start();
		assertFalse(Actv.LoggedIn);
	}
}
