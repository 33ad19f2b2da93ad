/*
 * Shows the activity's article history as a dialog list. onClick copies the history title and URL
 * lists and reverses both so the last-added entry comes first. DisplayList then builds an
 * AlertDialog whose items open the URL at the same index through HandleLinkClick.
 */
package ecn.android.CodeProject.Processors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import ecn.android.CodeProject.CodeProjectActivity;

import java.util.ArrayList;
import java.util.Collections;

public class ArticleHistoryList_ItemClickHandler
{
	public HistoryProcessArgs TheArgs = null;

	ArrayList<String> ArticlesTextsList = null;
	ArrayList<String> ArticlesUrlsList = null;
	
	public ArticleHistoryList_ItemClickHandler(final CodeProjectActivity actv)
	{
		TheArgs = new HistoryProcessArgs()
		{
			@Override
			public CodeProjectActivity Actv() {
				return actv;
			}
		};
	}

	public void onClick(View view, int ListType) {
        onClick(ListType);      
	}
	
	public void onClick(int ListType) {

		// Cloned copies are reversed, so the activity's own lists keep their order; titles and
		// URLs stay index-aligned when both lists have equal length.
		ArticlesTextsList = (ArrayList<String>) TheArgs.Actv().ArticleHistory_Titles.clone();
		ArticlesUrlsList = (ArrayList<String>) TheArgs.Actv().ArticleHistory_Urls.clone();
		
		// so they are displayed in the right order
		Collections.reverse(ArticlesTextsList);
		Collections.reverse(ArticlesUrlsList);
			
		DisplayList(ListType);
	}
	
	private void DisplayList(int ListType)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(TheArgs.Actv().ThisContext);

		// A list type outside ARTICLES to TIPS leaves the dialog untitled.
		switch(ListType)
		{
			case ArticleListProcessor.ProcessArgs.ARTICLES: builder.setTitle("Article History"); break;
			case ArticleListProcessor.ProcessArgs.BLOGS: builder.setTitle("Blog History"); break;
			case ArticleListProcessor.ProcessArgs.TIPS: builder.setTitle("Tip/Trick History"); break;
		}

	    builder.setItems(ArticlesTextsList.toArray(new String[]{}) , new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int item) {
	    		dialog.dismiss();
	    		// item indexes the reversed URL list, which matches the reversed titles shown.
	    		if (ArticlesUrlsList.size() > 0) {
    				TheArgs.Actv().HandleLinkClick(ArticlesUrlsList.get(item));
				}
	    	}
	    });
	    
	    AlertDialog alert = builder.create();

	    alert.show();
	}

}
