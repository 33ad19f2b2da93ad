/*
 * Static helpers with no state.
 */
package ecn.android.CodeProject.Utilities;

import java.util.ArrayList;

public class Utils
{
	public static boolean IsNullOrEmpty(String Str)
	{
		return Str == null || Str.length() == 0;
	}
	/**
	 * Reads back the "[1, 2, 3]" form that Arrays.toString writes.
	 */
	public static ArrayList<Integer> fromString(String Str)
	{
		ArrayList<Integer> Result = new ArrayList<Integer>();
		// Brackets are stripped and the rest split on commas: "[1, 2, 3]" gives [1, 2, 3], and
		// "[]" gives an empty list; a part that is not an integer throws NumberFormatException.
		String Inner = Str.replace("[", "").replace("]", "").trim();
		if (Inner.length() == 0)
			return Result;
		for (String Part : Inner.split(","))
			Result.add(Integer.valueOf(Part.trim()));
		return Result;
	}
}
