/*
 * One ListView serves both steps: it shows the category names first, and the first tap stores the
 * position in Category and swaps in that category's forum names. The second tap reads the URL at
 * the new position from the category's URL array and finishes. Category starts at -1, so a new
 * activity always begins at the categories.
 */
package ecn.android.CodeProject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Picks a forum: first a category of Discussions_Categories, then one of its forums; the forum's
 * URL is returned as "ForumUrl".
 */
public class DiscussionsCategoriesActivity extends Activity
{
	// In the order of Discussions_Categories.
	private static final int[] CategoryForums = {
		R.array.Discussions_Categories_FeatureForums,
		R.array.Discussions_Categories_GeneralProgramming,
		R.array.Discussions_Categories_WebDevelopment,
		R.array.Discussions_Categories_ProductLifecycle,
		R.array.Discussions_Categories_DatabaseAndSysAdmin,
		R.array.Discussions_Categories_GeneralDiscussions };
	/**
	 * Same order as CategoryForums; each URL array must list its forums in the same order as its
	 * name array, as one position indexes both.
	 */
	private static final int[] CategoryForumUrls = {
		R.array.Discussions_Categories_FeatureForumsUrls,
		R.array.Discussions_Categories_GeneralProgrammingUrls,
		R.array.Discussions_Categories_WebDevelopmentUrls,
		R.array.Discussions_Categories_ProductLifecycleUrls,
		R.array.Discussions_Categories_DatabaseAndSysAdminUrls,
		R.array.Discussions_Categories_GeneralDiscussionsUrls };

	private ListView CategoriesListView = null;
	/**
	 * -1 while the categories are on screen; after the first tap, the index into CategoryForums
	 * and CategoryForumUrls.
	 */
	private int Category = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discussionscategorieslayout);
		CategoriesListView = (ListView)findViewById(R.id.DiscussionsCategoriesListView);
		ShowList(R.array.Discussions_Categories);
		CategoriesListView.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Example: tapping row 1 sets Category to 1 and shows the GeneralProgramming
				// forums; tapping row 3 next returns entry 3 of GeneralProgrammingUrls.
				if (Category == -1)
				{
					Category = position;
					ShowList(CategoryForums[position]);
				}
				else
				{
					Intent Result = new Intent();
					Result.putExtra("ForumUrl", getResources().getStringArray(CategoryForumUrls[Category])[position]);
					setResult(RESULT_OK, Result);
					finish();
				}
			}
		});
	}

	private void ShowList(int ArrayId)
	{
		// The new adapter replaces the old one, so only the array just given is shown.
		CategoriesListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(ArrayId)));
	}
}
