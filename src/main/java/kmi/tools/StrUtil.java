/*
 * Searches and replaces text in place in a StringBuffer, and splits strings on a single delimiter
 * character. The replace methods call the matching search method repeatedly, each time from an
 * offset just past the last change. The case-insensitive pair lowercases buffer characters only,
 * so the search text must already be lowercase when it reaches the matcher.
 */
package kmi.tools;

/** String utility functions */
public class StrUtil {
    
    /**
     * Replaces every occurrence at or after offset and returns whether any was found; a null
     * replace deletes the match instead.
     */
    public static boolean stringBufferReplace(StringBuffer sb, int offset, String search, String replace) {
        
        boolean replaced = false;
        
        int offset2 = offset;
        int index;
        
       while ((index = stringBufferSearch(sb, offset2, search)) != -1) {
            replaced = true;
            
            if (replace != null) {
                sb.replace(index, index + search.length(), replace);
                // Resuming after the inserted text keeps it from being rescanned: "aa" with search
                // "a" and replace "ab" becomes "abab" and stops.
                offset2 = index + replace.length();
            }
            else {
                sb.delete(index, index + search.length());
                // After a deletion the text that follows has shifted left to index, so the search
                // resumes there.
                offset2 = index;
            }
        }
        
        return replaced;
    }

    public static boolean stringBufferReplaceIgnoreCase(StringBuffer sb, int offset, String search, String replace) {
        
        boolean replaced = false;

        // The search is lowercased once here because stringBufferSearchIgnoreCase compares it
        // against lowercased buffer characters.
        String search2 = search.toLowerCase();
        
        int offset2 = offset;
        int index;
        
        while ((index = stringBufferSearchIgnoreCase(sb, offset2, search2)) != -1) {
            
            replaced = true;
            
            if (replace != null) {
                sb.replace(index, index + search2.length(), replace);
                offset2 = index + replace.length();
            }
            else {
                sb.delete(index, index + search2.length());
                offset2 = index;
            }
        }
        return replaced;
    }

    /**
     * Returns the first index at or after offset where search matches exactly, or -1.
     */
    public static int stringBufferSearch(StringBuffer sb, int offset, String search) {
        
        int last = search.length() - 1;
        final int sbLen = sb.length();
        
        // Returns at once when the search text cannot fit between offset and the end of the
        // buffer.
        if ((offset + last) >= sbLen) {
            return -1;
        }
        
        final int stop = sbLen - search.length();
        
        for (int i = offset; i <= stop; i++) {
            
            // The first and last characters are compared before the inner loop, so most
            // non-matching positions are rejected cheaply.
            if (sb.charAt(i) == search.charAt(0) && sb.charAt(i+last) == search.charAt(last)) {
                
                int k;
                
                for (k = 1; k < last; k++) {
                    if (sb.charAt(i+k) != search.charAt(k)) {
                        break;
                    }
                }
                // For a one-character search, last is 0, so the inner loop never runs and k equals
                // last, and the match rests on the check above.
                if (k >= last) {
                    return i;
                }
            }
        }
        
        return -1;
    }

    public static int stringBufferSearchIgnoreCase(StringBuffer sb, int offset, String search) {
        
        int last = search.length() - 1;
        final int sbLen = sb.length();
        
        // Expects search to be lowercase already; only the buffer side is lowercased.
        if ((offset + last) >= sbLen) {
            return -1;
        }
        
        final int stop = sbLen - search.length();
        
        for (int i = offset; i <= stop; i++) {
            
            if (Character.toLowerCase(sb.charAt(i)) == search.charAt(0) &&
                Character.toLowerCase(sb.charAt(i+last)) == search.charAt(last)) {
                
                int k;
                
                for (k = 1; k < last; k++) {
                    if (Character.toLowerCase(sb.charAt(i+k)) != search.charAt(k)) {
                        break;
                    }
                }
                if (k >= last) {
                    return i;
                }
            }
        }
        
        return -1;
    }

    /**
     * Splits on delim and returns an empty array for null or empty input; for example "a,,b" gives
     * ["a", "", "b"].
     */
    public static String[] getTokens(String s, char delim) {
        
        if (s == null) {
            return new String[0];
        }
        
        if (s.length() == 0) {
            return new String[0];
        }

        int n = 1;
        
        // Counting skips the last character, so a trailing delimiter adds no empty token: "a,b,"
        // gives n = 2 and ["a", "b"], while ",a" gives ["", "a"].
        for (int i = s.length() - 2; i >= 0; i--) {
            if (s.charAt(i) == delim) {
                n++;
            }
        }
        
        int start = 0;
        String[] tokens = new String[n];

        for (int i = 0; i < n; i++) {
            
            int end = s.indexOf(delim, start);
            
            if (end != -1) {
                tokens[i] = s.substring(start, end);
                start = end + 1;
            }
            else {
                tokens[i] = s.substring(start);
                break;
            }
        }
        
        return tokens;
    }

    /**
     * Same as StrUtil.getTokens(String s, char delim), but trims the white space around
     * each returned Token.
     */
    public static String[] getTrimmedTokens(String s, char delim) {
        
    	// A null input yields an empty array from getTokens(), so this loop has nothing to trim.
    	String tokens[] = getTokens(s, delim);
        
    	for (int i = 0; i < tokens.length; i++) {
            tokens[i] = tokens[i].trim();
        }
    	
        return tokens;
    }
}
