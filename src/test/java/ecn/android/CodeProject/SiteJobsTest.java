/*
 * Runs the app's site-driven jobs end to end against the site's pages: the home lists, search with
 * its paging and type filter, member profiles and their article lists, login and logout, voting,
 * and the update download. Each test starts the app or opens an article, works it through tabs,
 * menu items and dialogs, and waits for background loads to reach the views, toasts or dialogs
 * before asserting. Dialogs and toasts are read from Robolectric's record of the latest one, so
 * each check reads what the step just before it produced.
 */
package ecn.android.CodeProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import ecn.android.CodeProject.Web.GetWebPageManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SiteJobsTest extends AppTest
{
	@Test
	public void LatestListsFillFromTheHomePageAndATapOpensTheArticle() throws Exception
	{
		Start();
		// Tapping a best pick switches to the article tab, 1, and loads that article there.
		Tap(Actv.LatestBestPicksList, "Intro to Widgets");
		assertEquals(1, Actv.tabHost.getCurrentTab());
		WaitForArticle("Intro to Widgets");
		// The other home lists fill from the same home page; each item is an article title.
		assertEquals(2, Actv.LatestArticlesList.getAdapter().getCount());
		assertEquals("Widget Testing", Actv.LatestArticlesList.getAdapter().getItem(0));
		assertEquals("Faster String Joins", Actv.LatestTipTricksList.getAdapter().getItem(0));
		assertEquals("Notes on Caching", Actv.LatestTechBlogsList.getAdapter().getItem(0));
		// A destroyed page manager gives way to a new one for the next request.
		GetWebPageManager.Destroy();
		Tap(Actv.LatestArticlesList, "Widget Testing");
		WaitForArticle("Widget Testing");
	}

	private void Search(String Text)
	{
		// Tab 3 is search. Its layout holds the query field first and the search button second, an
		// order this helper relies on.
		Actv.tabHost.setCurrentTab(3);
		((EditText)Actv.SearchLayout.getChildAt(0)).setText(Text);
		Actv.SearchLayout.getChildAt(1).performClick();
	}

	/** Menu 8's dialog, laid out as a person sees it, with the types picked so far checked. */
	private AlertDialog ShowTypes() throws Exception
	{
		shadowOf(Actv).clickMenuItem(8);
		AlertDialog Types = ShadowAlertDialog.getLatestAlertDialog();
		// Row views exist only after the list is laid out, so waiting for all three rows, one per
		// article type, means the dialog is really on screen.
		WaitFor(() -> Types.getListView().getChildCount() == 3);
		return Types;
	}

	@Test
	public void SearchListsResultsPagesAndTypes() throws Exception
	{
		Start();
		Search("widget");
		WaitFor(() -> Actv.CurrentSearchInfo != null);
		// The query widget matches enough articles for two result pages.
		assertEquals(2, Actv.CurrentSearchInfo.MaxPages);
		// Results start with the newest match, Widget note 2026, followed on the next lines by its
		// author and description.
		assertTrue(Texts(Actv.SearchResultsLayout).startsWith("Search Results\nWidget note 2026\nBob\nA short note.\n"));
		// Menu 7 goes to the next page and menu 6 goes back. Each replaces the listing, so page 2
		// no longer shows page 1's top result.
		shadowOf(Actv).clickMenuItem(7);
		WaitFor(() -> Texts(Actv.SearchResultsLayout).contains("Intro to Widgets\nAlice\nWhat a widget is"));
		assertEquals(2, Actv.CurrentSearchPage);
		assertFalse(Texts(Actv.SearchResultsLayout).contains("Widget note 2026"));
		shadowOf(Actv).clickMenuItem(6);
		WaitFor(() -> Texts(Actv.SearchResultsLayout).contains("Widget note 2026"));
		// Going forward again from page 1 must reach page 2 once more.
		shadowOf(Actv).clickMenuItem(7);
		WaitFor(() -> Actv.CurrentSearchPage == 2 && Texts(Actv.SearchResultsLayout).contains("Intro to Widgets"));

		final AlertDialog Types = ShowTypes();
		// Clicking the first two rows unchecks two of the three types, so the next search covers
		// one type only. The positive button applies the choice and closes the dialog.
		Types.getListView().performItemClick(null, 0, 0);
		Types.getListView().performItemClick(null, 1, 1);
		Types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor(() -> !Types.isShowing());
		Search("n");
		// With one type left, the query n finds a single tip, Faster String Joins.
		WaitFor(() -> Texts(Actv.SearchResultsLayout).equals("Search Results\nFaster String Joins\nAlice\nJoin many strings with one builder.\n"));

		AlertDialog None = ShowTypes();
		// Unchecking the last checked type would leave none, so the app refuses with a toast and
		// checks all three types again.
		None.getListView().performItemClick(null, 2, 2);
		None.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WaitFor(() -> "Cannot select none. All selected.".equals(ShadowToast.getTextOfLatestToast()));
		Search("caching");
		// All types are searched again, so a technical blog is found, with its type shown in its
		// title.
		WaitFor(() -> Texts(Actv.SearchResultsLayout).contains("Notes on Caching [Technical Blog]"));
		// Back returns to the earlier query, n. Run over all types now, its listing holds Widget
		// note 2026.
		Back();
		WaitFor(() -> Texts(Actv.SearchResultsLayout).contains("Widget note 2026"));
		assertEquals("n", Actv.CurrentSearch);
	}

	@Test
	public void OwnProfileShowsItsPartsAndTheReputationGained() throws Exception
	{
		// A stored account and its reputation as last seen. On start the app compares them with
		// the fetched profile and shows the gains in a dialog.
		Prefs().edit().putString("CurrentUser_AccountUrl", "Alice")
			.putStringSet("CurrentUser_AccountInfo", new HashSet<String>(Arrays.asList("12000:Total", "4900:Author"))).commit();
		Start();
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String Gain = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Gains are the fetched value minus the stored one: Total 12,345 − 12,000 = 345 and Author
		// 5,000 − 4,900 = 100. Authority, which has no stored entry, is listed too.
		assertTrue(Gain, Gain.contains("Total : 345\n        Author : 100\n        Authority : 345\n"));
		String Texts = Texts(Actv.AccountLayout);
		for (String Expected : new String[] { "Alice\n", "Senior Widget Engineer\n", "New Zealand\n", "12,345 \n",
				"5,000 \nAuthor\n", "3,000 \nParticipant\n", "Awards\n", "Best Article of March\n",
				"alice.example.org\nHome page\n\nAlice builds widgets and writes about how to test them.\n" })
			assertTrue(Expected, Texts.contains(Expected));
		// The (?s) flag lets .* cross lines, so this fails if a word made of e and digits,
		// followed by a colon and a line break, appears anywhere in the profile text.
		assertFalse(Texts, Texts.matches("(?s).*\\be[0-9]+:\n.*"));
	}

	@Test
	public void AMembersArticlesListOpensThePick() throws Exception
	{
		// Only the account is stored here. Tab 4 shows its profile, whose article-type buttons
		// appear once the profile loads.
		Prefs().edit().putString("CurrentUser_AccountUrl", "Alice").commit();
		Start();
		Actv.tabHost.setCurrentTab(4);
		WaitFor(() -> Texts(Actv.AccountLayout).contains("Tip/Tricks"));
		ClickButton("Tip/Tricks");
		// Waits for the latest dialog to be a list dialog of the member's tips.
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		ShadowAlertDialog List = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Each entry is a title followed by a space.
		assertEquals("Faster String Joins ", List.getItems()[0].toString());
		List.clickOnItem(0);
		assertEquals(1, Actv.tabHost.getCurrentTab());
		WaitForArticle("Faster String Joins");
		// The list was shown once, and the loading dialog went.
		for (Dialog Shown : ShadowDialog.getShownDialogs())
			assertFalse(Shown.isShowing());

		// A member with no articles page: the loading dialog goes all the same.
		Actv.HandleLinkClick("/Members/Member2001");
		WaitFor(() -> Texts(Actv.AccountLayout).contains("Member2001 keeps caches fresh."));
		ClickButton("Articles");
		// The loading dialog is up straight after the click, with no wait.
		assertTrue(Actv.LoadingDlg.isShowing());
		WaitFor(() -> !Actv.LoadingDlg.isShowing());
	}

	private void ClickButton(String Text)
	{
		// Clicks every button on the account layout whose text matches exactly, and none if there
		// is no match.
		for (TextView Candidate : TextViews(Actv.AccountLayout))
			if (Candidate instanceof Button && Candidate.getText().toString().equals(Text))
				Candidate.performClick();
	}

	@Test
	public void LoginRefusesAWrongPasswordThenLogsInAndOut() throws Exception
	{
		Start();
		// Menu item 3 opens the logon dialog when logged out and logs out when logged in.
		shadowOf(Actv).clickMenuItem(3);
		// A wrong password leaves the dialog open, so the same dialog is corrected and submitted
		// again.
		Dialog Logon = SubmitLogon("alice@example.org", "wrong");
		WaitFor(() -> "Failed to log in.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Actv.LoggedIn);
		((EditText)Logon.findViewById(R.id.PasswordEdit)).setText("widgets4ever");
		Logon.findViewById(R.id.OKButton).performClick();
		WaitFor(() -> Actv.LoggedIn);
		assertEquals("Logged in.", ShadowToast.getTextOfLatestToast());
		assertFalse(Logon.isShowing());
		shadowOf(Actv).clickMenuItem(3);
		WaitFor(() -> !Actv.LoggedIn);
		assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void AVoteShowsTheComputedRatingAndALowOneNeedsAComment() throws Exception
	{
		OpenArticle();
		LogIn("bob@example.org", "caching!");
		// Menu item 5 opens the rating dialog. A rating of 3 or less is refused at once, with no
		// wait, until a comment is given.
		shadowOf(Actv).clickMenuItem(5);
		Dialog Rate = ShadowDialog.getLatestDialog();
		((RatingBar)Rate.findViewById(R.id.RatingDialog_RatingBar)).setRating(3);
		Rate.findViewById(R.id.RatingDialog_OKButton).performClick();
		assertEquals("Ratings <= 3 must have a comment.", ShadowToast.getTextOfLatestToast());
		((EditText)Rate.findViewById(R.id.RatingDialog_CommentEdit)).setText("Clear, but short.");
		Rate.findViewById(R.id.RatingDialog_OKButton).performClick();
		WaitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Popularity"));
		// One vote of 3 gives an average of 3.00. Popularity is 3 × log10(1 + 1) ≈ 0.903, shown as
		// 0.90.
		assertEquals("Popularity: 0.90\nRating: 3.00/5 (1 vote)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ANewerDevVersionOffersTheDownloadAndThenTheInstall() throws Exception
	{
		// With UpdateToDev set, starting the app shows the new-version offer.
		Prefs().edit().putBoolean("UpdateToDev", true).commit();
		Start();
		WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog Offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(Offer).getMessage().toString().startsWith("New version available!\n\nNew features:\n - Bookmarks.\n"));
		Offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the offer queues exactly one DownloadManager request, whose id the app keeps
		// in UpdateFileId.
		WaitFor(() -> Actv.Updating);
		DownloadManager Downloads = (DownloadManager)Actv.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(Downloads).getRequestCount());
		assertTrue(shadowOf(shadowOf(Downloads).getRequest(Actv.UpdateFileId)).getUri().toString().startsWith("https://appupdates.example/download/"));
		// A completion broadcast carrying that id makes the app start the package installer.
		Intent Done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Actv.UpdateFileId);
		Actv.sendBroadcast(Done);
		WaitFor(() -> shadowOf(Actv).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(Actv).getNextStartedActivity().getAction());
		// The receiver went with the install: a repeated completion starts none.
		Actv.sendBroadcast(Done);
		// Idling the main looper runs any work the second broadcast queued, so a late start would
		// still be caught.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(Actv).getNextStartedActivity());
	}
}
