package kmi.tools;

import java.util.Comparator;

//------------------------ class NumStrComparator ---------------------------
// For use with Collection sorting routines.
// Example lexical order (from any sort algorithm not using this comparator):
// TEST-1
// TEST-10
// TEST-2
// TEST-3
//
// Now you want: TEST-1, TEST-2, TEST-3, ... TEST-10, ...
//
public class NumStrComparator implements Comparator {
	int		_offsetToNum	= 0;

	/******************
	 *  Constructors  *
	 ******************/
	/// You must specify the same offset to the numerical portion
	/// of the string as you would for a String.substring().
	/// Example: if strings look like "TEST-3", set offset to 5
	/// (because the number starts after the hyphen).
	public NumStrComparator(int offsetToNum) {
		_offsetToNum = offsetToNum;
	}

	// The difference of the two numbers may overflow for values
	// of large magnitude.
	public int compare( Object a, Object b ) {
		String astr, bstr;
		// Both arguments must be Strings at least _offsetToNum long. The rest is read by
		// Misc.atoi, so trailing text is ignored and an empty remainder counts as 0.
		astr = (String)a;
		bstr = (String)b;
		return ( Misc.atoi(
					astr.substring(_offsetToNum) )
				- Misc.atoi(bstr.substring(_offsetToNum)) );
	}
}
