/*
 * Loads the bookmarks page once in onCreate through GetWebPageManager, reads every link under
 * #bookmarks into two lists that grow together, and shows the titles in a ListView. A tap uses the
 * row's position to pick the matching URL and finishes the activity. The FileCache made in
 * onCreate is what GetFileCache returns for this activity's requests.
 */
package ecn.android.CodeProject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.FileCache;

import ecn.android.CodeProject.Web.GetWebPageManager;
import ecn.android.CodeProject.Web.UrlReq;

import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Lists the logged-in member's bookmarked articles, read from the site's bookmarks page; a pick
 * returns that article's URL as "ArticleUrl".
 */
public class BookmarksActivity extends CacheCapableActivity
{
	/**
	 * A site-relative path; MakeURL turns it into the full address just before the request is
	 * made.
	 */
	public static final String BookmarksUrl = "/script/Bookmarks/List.aspx";

	private FileCache fileCache = null;
	private ListView BookmarksListView = null;
	/**
	 * Filled together with BookmarkUrls, one entry each per link, so index i of either list is row
	 * i of the ListView.
	 */
	private final ArrayList<String> BookmarkTitles = new ArrayList<String>();
	private final ArrayList<String> BookmarkUrls = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarkslayout);
		setTitle(R.string.app_name_bookmarks);
		// Made before the request is started, so GetFileCache already has a cache to return once
		// the request is under way.
		fileCache = new FileCache(getApplicationContext());
		BookmarksListView = (ListView)findViewById(R.id.BookmarksListView);
		BookmarksListView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent Result = new Intent();
				// The adapter is built from BookmarkTitles in link order, so the row's position is
				// also the index of its URL.
				Result.putExtra("ArticleUrl", BookmarkUrls.get(position));
				setResult(RESULT_OK, Result);
				finish();
			}
		});
		GetWebPageManager.GetPageContent(new GetWebPageManager.GetPageContentCallback()
		{
			public void onGotPageContent(ArrayList<Document> result)
			{
				// Only the first document of the result is read; a null one means the load failed,
				// so the toast is shown and the list stays empty.
				Document Page = result.get(0);
				if (Page == null)
				{
					Cancel();
					return;
				}
				for (Element Link : Page.select("#bookmarks a"))
				{
					BookmarkTitles.add(Link.text());
					BookmarkUrls.add(CodeProjectActivity.MakeURL(Link.attr("href")));
				}
				// The adapter is set only after every link is read, and it shows the titles from
				// BookmarkTitles.
				BookmarksListView.setAdapter(new ArrayAdapter<String>(BookmarksActivity.this, android.R.layout.simple_list_item_1, BookmarkTitles));
			}
			public void Cancel()
			{
				Toast.makeText(BookmarksActivity.this, "Failed to load bookmarks.", Toast.LENGTH_LONG).show();
			}
		}, new UrlReq(CodeProjectActivity.MakeURL(BookmarksUrl), this));
	}

	@Override
	public FileCache GetFileCache()
	{
		return fileCache;
	}
}
