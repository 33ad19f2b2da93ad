/*
 * Drives the app's secondary screens (settings, bookmarks and the forum picker) through the same
 * start-for-result round trip the Android host would perform. StartRequested peeks at the main
 * activity's pending request, checks that it names the expected screen and builds that screen from
 * the request's intent. The test then works the screen. ReturnResult takes the same request off
 * the queue and delivers the screen's result code and data back to the main activity. Each
 * StartRequested must be followed by one ReturnResult, because the peek leaves the request queued
 * and only the take removes it.
 */
package ecn.android.CodeProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ScreensTest extends AppTest
{
	/** Starts the screen the app asked for, as the host does, and hands its result back. */
	private <T extends Activity> T StartRequested(Class<T> Screen)
	{
		// Peek rather than take, so the request stays queued for ReturnResult. Building the screen
		// from the request itself passes its extras on, and setup() runs the screen through
		// create, start and resume.
		Intent Request = shadowOf(Actv).peekNextStartedActivityForResult().intent;
		assertEquals(Screen.getName(), Request.getComponent().getClassName());
		return Robolectric.buildActivity(Screen, Request).setup().get();
	}

	private void ReturnResult(Activity Screen)
	{
		// The screen must have finished itself, which is when a real host returns its result.
		// receiveResult then calls the main activity's onActivityResult with that code and data.
		assertTrue(Screen.isFinishing());
		ShadowActivity.IntentForResult Request = shadowOf(Actv).getNextStartedActivityForResult();
		shadowOf(Actv).receiveResult(Request.intent, shadowOf(Screen).getResultCode(), shadowOf(Screen).getResultIntent());
	}

	private static void Pick(ListView List, String Item)
	{
		// Clicks every item equal to Item, so a missing item clicks nothing and a duplicate is
		// clicked twice. Each row view is built fresh from the adapter, and its position doubles
		// as the id.
		for (int i = 0; i < List.getAdapter().getCount(); i++)
			if (Item.equals(List.getAdapter().getItem(i)))
				List.performItemClick(List.getAdapter().getView(i, null, List), i, i);
	}

	@Test
	public void SettingsAreUsedByTheRestartedAppAndClearCachesEmptiesTheCache() throws Exception
	{
		OpenArticle();
		File Cached = Actv.GetFileCache().getPageFile(Actv.CurrentArticleUrl);
		assertTrue(Cached.exists());
		// Menu item 2 must open the settings screen, which StartRequested checks.
		shadowOf(Actv).clickMenuItem(2);
		CPPrefsActivity Prefs = StartRequested(CPPrefsActivity.class);
		((EditText)Prefs.findViewById(R.id.accountMemberDirectoryEdit)).setText("Bob");
		((EditText)Prefs.findViewById(R.id.baseFontSizeEdit)).setText("20");
		((CheckBox)Prefs.findViewById(R.id.rotationEnabledCheckBox)).setChecked(false);
		// Clearing the caches deletes the cached page at once, while the settings screen is still
		// open.
		Prefs.findViewById(R.id.clearCachesButton).performClick();
		assertFalse(Cached.exists());
		// Leaving settings makes the main activity finish and start a new CodeProjectActivity, so
		// a fresh instance reads the new values.
		Prefs.onBackPressed();
		ReturnResult(Prefs);
		assertTrue(Actv.isFinishing());
		Intent Restart = shadowOf(Actv).getNextStartedActivity();
		assertEquals(CodeProjectActivity.class.getName(), Restart.getComponent().getClassName());

		// The restart is played by hand: the old activity is taken down and Start builds a new
		// one, which must pick up the saved settings.
		Controller.pause().stop().destroy();
		Start();
		assertEquals(20f, CodeProjectActivity.BaseFontSize, 0);
		// The unchecked rotation box pins the screen to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Actv.getRequestedOrientation());
		Tap(Actv.LatestArticlesList, "Widget Testing");
		assertEquals(20f, ((TextView)Actv.LatestArticlesList.getAdapter().getView(0, null, Actv.LatestArticlesList)).getTextSize(), 0);
		Actv.tabHost.setCurrentTab(4);
		// The member directory Bob is used by the account tab, whose page then greets that member.
		WaitFor(() -> Texts(Actv.AccountLayout).contains("Bob keeps caches fresh."));
		// BaseFontSize is static and outlives the activity, so it is set to 14 here to keep 20
		// from carrying into later tests in the same JVM.
		CodeProjectActivity.BaseFontSize = 14;
	}

	@Test
	public void ABookmarkedArticleIsListedAndOpens() throws Exception
	{
		OpenArticle();
		LogIn("alice@example.org", "widgets4ever");
		// Menu item 10 bookmarks the open article for the logged-in member, and the toast confirms
		// it.
		shadowOf(Actv).clickMenuItem(10);
		WaitFor(() -> "Added.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// Moving to another article first means the later pick visibly changes the open page.
		ClickLink(Actv.ArticleLayout, "Widget Testing");
		WaitForArticle("Widget Testing");

		shadowOf(Actv).clickMenuItem(9);
		// The main activity is paused while the bookmarks screen covers it and resumed after the
		// result, as a host would do.
		Controller.pause();
		BookmarksActivity Bookmarks = StartRequested(BookmarksActivity.class);
		ListView List = (ListView)Bookmarks.findViewById(R.id.BookmarksListView);
		// The adapter may be set after the screen has started, so the test waits for it before
		// counting.
		WaitFor(() -> List.getAdapter() != null);
		assertEquals(1, List.getAdapter().getCount());
		Pick(List, "Intro to Widgets");
		ReturnResult(Bookmarks);
		Controller.resume();
		WaitForArticle("Intro to Widgets");
	}

	@Test
	public void TheForumPickerWalksACategoryToAForum() throws Exception
	{
		Start();
		// Tab 2 holds the forums page; the first child of its scroll view opens the category
		// picker.
		Actv.tabHost.setCurrentTab(2);
		((ScrollView)Actv.tabHost.getCurrentView()).getChildAt(0).performClick();
		DiscussionsCategoriesActivity Picker = StartRequested(DiscussionsCategoriesActivity.class);
		ListView List = (ListView)Picker.findViewById(R.id.DiscussionsCategoriesListView);
		assertEquals(6, List.getAdapter().getCount());
		// Picking a category refills the same list with that category's forums instead of
		// returning, so Algorithms now heads the list.
		Pick(List, "General Programming");
		assertEquals("Algorithms", List.getAdapter().getItem(0));
		Pick(List, "Java");
		// Picking a forum sets the screen's result, carrying the forum's URL.
		assertEquals("/Forums/4/Java", shadowOf(Picker).getResultIntent().getStringExtra("ForumUrl"));
		// Switching tabs before the result is returned shows that the result itself brings the
		// forums tab back.
		Actv.tabHost.setCurrentTab(0);
		ReturnResult(Picker);
		assertEquals(2, Actv.tabHost.getCurrentTab());
	}
}
