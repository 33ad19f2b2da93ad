/*
 * Holds an article's id, title, numeric type and views keyed by anchor name.
 */
package ecn.android.CodeProject.Processors;

import android.view.View;

import java.util.Hashtable;

public class ArticleInfo {
	public String 				ArticleId		= null;
	public String 				ArticleTitle	= null;
	public Hashtable<String, View>	Anchors = new Hashtable<String, View>();
	public int ArticleType = 0;
}
