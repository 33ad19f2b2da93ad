package ecn.android.CodeProject.Processors;

import ecn.android.CodeProject.CodeProjectActivity;

/**
 * Exposes a single accessor for the owning CodeProjectActivity.
 */
public interface HistoryProcessArgs
{
	CodeProjectActivity Actv();
}
