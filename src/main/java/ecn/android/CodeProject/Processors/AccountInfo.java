/*
 * Plain holder of reputation counts, a total and seven per-kind values, all zero, with a Set flag
 * that starts false.
 */
package ecn.android.CodeProject.Processors;

public class AccountInfo {
	public int TotalRep = 0;
	public int AuthorRep = 0;
	public int AuthorityRep = 0;
	public int DebatorRep = 0;
	public int EditorRep = 0;
	public int EnquirerRep = 0;
	public int OrganiserRep = 0;
	public int ParticipantRep = 0;
	public boolean Set = false;
}
