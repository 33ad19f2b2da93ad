/*
 * Holds a search's page count, which starts at 1.
 */
package ecn.android.CodeProject.Processors;

public class SearchInfo {
	public int MaxPages = 1;
}
