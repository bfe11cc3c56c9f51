/*
 * Turns text into phone-keypad digit strings so a typed digit query can be found in names, and
 * maps a digit match back to the matching slice of the original text. Each character is stripped
 * of diacritics, upper-cased and looked up in a table held by one lazily created shared instance.
 * Characters without an entry are dropped from the encoding. extractMatch uses the per-position
 * drop counts that encodeWithIndex records to turn an offset in the digit string back into an
 * offset in the text.
 */
package com.dalrovo.android.justinstalled.utils;

import android.util.Log;

import com.dalrovo.android.justinstalled.dto.PrefsManager;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.LogTags;

public class SearchUtils {

    /**
     * Only one-character keys are ever looked up. A character whose stripped, upper-cased form is
     * missing or longer than one character is dropped; for example "ß" upper-cases to "SS" and is
     * dropped.
     */
    public HashMap indexMap = new HashMap();
    /**
     * Matches runs of combining marks, which is what NFD leaves after a base letter.
     */
    public final Pattern diacriticPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    /**
     * The table is filled in the constructor, so PrefsManager.includePuntuactionT9 is read only
     * when this instance is built. Later changes to that flag take effect only if the instance is
     * replaced.
     */
    public static SearchUtils instance;

    /**
     * Digits map to themselves, and letters follow the keypad groups, so "Maps" encodes to "6277".
     */
    public SearchUtils() {
        indexMap.put("0", Integer.valueOf(0));
        indexMap.put("1", Integer.valueOf(1));
        indexMap.put("2", Integer.valueOf(2));
        indexMap.put("3", Integer.valueOf(3));
        indexMap.put("4", Integer.valueOf(4));
        indexMap.put("5", Integer.valueOf(5));
        indexMap.put("6", Integer.valueOf(6));
        indexMap.put("7", Integer.valueOf(7));
        indexMap.put("8", Integer.valueOf(8));
        indexMap.put("9", Integer.valueOf(9));
        // With the flag on, the characters . , - _ share key 1 and space maps to 0. With the flag
        // off they have no entry and vanish from the encoded text.
        if (PrefsManager.includePuntuactionT9) {
            indexMap.put(".", Integer.valueOf(1));
            indexMap.put(",", Integer.valueOf(1));
            indexMap.put("-", Integer.valueOf(1));
            indexMap.put("_", Integer.valueOf(1));
        }
        indexMap.put("A", Integer.valueOf(2));
        indexMap.put("B", Integer.valueOf(2));
        indexMap.put("C", Integer.valueOf(2));
        indexMap.put("D", Integer.valueOf(3));
        indexMap.put("E", Integer.valueOf(3));
        indexMap.put("F", Integer.valueOf(3));
        indexMap.put("G", Integer.valueOf(4));
        indexMap.put("H", Integer.valueOf(4));
        indexMap.put("I", Integer.valueOf(4));
        indexMap.put("J", Integer.valueOf(5));
        indexMap.put("K", Integer.valueOf(5));
        indexMap.put("L", Integer.valueOf(5));
        indexMap.put("M", Integer.valueOf(6));
        indexMap.put("N", Integer.valueOf(6));
        indexMap.put("O", Integer.valueOf(6));
        indexMap.put("P", Integer.valueOf(7));
        indexMap.put("Q", Integer.valueOf(7));
        indexMap.put("R", Integer.valueOf(7));
        indexMap.put("S", Integer.valueOf(7));
        indexMap.put("T", Integer.valueOf(8));
        indexMap.put("U", Integer.valueOf(8));
        indexMap.put("V", Integer.valueOf(8));
        indexMap.put("W", Integer.valueOf(9));
        indexMap.put("X", Integer.valueOf(9));
        indexMap.put("Y", Integer.valueOf(9));
        indexMap.put("Z", Integer.valueOf(9));
        if (PrefsManager.includePuntuactionT9) {
            indexMap.put(" ", Integer.valueOf(0));
        }
    }

    /**
     * Holds per-position drop counts for one text. The array must be at least as long as the text,
     * and count ends as the total number of dropped characters.
     */
    public static class IndexMap {
        public int count = 0; public int[] indexMap = null;
        public IndexMap(int i) { indexMap = new int[i]; }
    }

    /**
     * When indexMap2 is given, a kept character at text position i lands at position i -
     * indexMap2.indexMap[i] of the result. Any exception is logged and the method returns "A".
     * This includes a null phrase, an index array that is too short, or an empty phrase with a
     * non-null map.
     */
    public static String encodeWithIndex(String phrase, IndexMap indexMap2) {
        try {
            if (instance == null) instance = new SearchUtils();
            String conv = "";
            StringBuffer strBuffer = new StringBuffer();
            for (int i = 0; i < phrase.length(); i++) {
                // Diacritics are stripped before upper-casing so accented letters find their plain
                // key; each character is converted on its own so positions stay aligned.
                conv = stripDiacritics(phrase.substring(i, i + 1)).toUpperCase();
                if (instance.indexMap.containsKey(conv)) {
                    strBuffer.append(instance.indexMap.get(conv));
                    if (indexMap2 != null) indexMap2.indexMap[i] = indexMap2.count;
                }
                else {
                     // A dropped character raises the count first, so its own entry includes
                     // itself. With punctuation off, "ad-e" gets entries 0,0,1,1 and encodes to
                     // "233".
                     if (indexMap2 != null) indexMap2.indexMap[i] = ++indexMap2.count;
                }
            }

            // Entry 0 is reset even if the first character was dropped. With punctuation off, "
            // ab" ends with entries 0,1,1.
            if (indexMap2 != null) indexMap2.indexMap[0] = 0;
            return strBuffer.toString();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in convertTo", e);
        }
        return "A";

    }

    /**
     * Without a map, an empty phrase encodes to "".
     */
    public static String encode(String phrase) {
        return encodeWithIndex(phrase, null);
    }

    /**
     * Returns the slice of the original text that matched the encoded query, or "" when nothing
     * matches. Characters dropped by the encoding inside the match are kept.
     */
    public static String extractMatch(String text, String toSearch) {
        if (instance == null) instance = new SearchUtils();
        IndexMap indexMap2 = new IndexMap(text.length());
        String updated = encodeWithIndex(text, indexMap2);
        // toSearch is compared with the digit encoding, so it must itself be digits. An empty
        // toSearch on a non-empty text matches at 0 and returns "".
        if (updated.indexOf(toSearch) >= 0) {
            // With punctuation off, "a-de" encodes to "233" with entries 0,1,1,1. For query "33",
            // ustart is 1 and the loop below stops at start 1, because 2 - 1 = 1. The copy then
            // yields "de".
            int ustart = updated.indexOf(toSearch);
            // Uses the drop count before the first matched character as the shift into the original text.
            int start = 0;
            while (ustart + start - indexMap2.indexMap[ustart + start] < ustart) start++;
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = ustart; i < toSearch.length() + ustart; i++) {
                // Characters dropped by the encoding are skipped before the match and copied
                // inside it, so the slice stays a substring of text.
                while (!instance.indexMap.containsKey(
                        stripDiacritics(text.substring(i + start, i + start + 1)).toUpperCase())) {
                    // With punctuation off, text "ad-e" and query "33" give "d-e": the dash lies
                    // inside the match.
                    if (i > ustart) stringBuffer.append(text.charAt(i + start));
                    start++;
                }
                stringBuffer.append(text.charAt(i + start));
            }
            return stringBuffer.toString();
        }
        return "";
    }

    /**
     * Swaps two specific characters for plain 'L' and 'l' in place. Each swap deletes one
     * character and inserts one, so the length and the index stay in step.
     */
    private static void replaceStrokedLetters(StringBuilder sb) {
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == 321) {
                sb.deleteCharAt(i);
                sb.insert(i, 'L');
            } else if (sb.charAt(i) == 322) {
                sb.deleteCharAt(i);
                sb.insert(i, 'l');
            }
        }
    }

    /**
     * NFD splits "é" into "e" plus a combining mark, which the pattern removes, leaving "e". A
     * null input returns null before the instance is created.
     */
    public static String stripDiacritics(String str) {
        if (str == null) {
            return null;
        }
        if (instance == null) instance = new SearchUtils();
        StringBuilder decomposed = new StringBuilder(Normalizer.normalize(str, Normalizer.Form.NFD));
        replaceStrokedLetters(decomposed);
        Matcher matcher = instance.diacriticPattern.matcher(decomposed);
        return matcher.replaceAll("");
    }

    /**
     * Transliterates to ASCII without NFD and without the shared instance. Some letters become
     * two, so "Müller" gives "Mueller" and the output can be longer than the input. A null str
     * throws.
     */
    public static String foldToAscii(String str) {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            // Find the ascii equivalent to the given "Unicode letter"
            switch (str.charAt(i)) {
                case '\u00C0':
                case '\u00C1':
                case '\u00C2':
                case '\u00C3':
                case '\u00C5':
                    output.append("A");
                    break;
                case '\u00C4':
                case '\u00C6':
                    output.append("AE");
                    break;
                case '\u00C7':
                    output.append("C");
                    break;
                case '\u00C8':
                case '\u00C9':
                case '\u00CA':
                case '\u00CB':
                    output.append("E");
                    break;
                case '\u00CC':
                case '\u00CD':
                case '\u00CE':
                case '\u00CF':
                    output.append("I");
                    break;
                case '\u00D0':
                    output.append("D");
                    break;
                case '\u00D1':
                    output.append("N");
                    break;
                case '\u00D2':
                case '\u00D3':
                case '\u00D4':
                case '\u00D5':
                case '\u00D8':
                    output.append("O");
                    break;
                // The star and infinity signs become "1", the same as the non-breaking space and
                // unlisted characters.
                case '\u2605':
                case '\u2606':
                case '\u221E':
                    output.append("1");
                    break;
                case '\u00D6':
                    output.append("OE");
                    break;
                case '\u00DE':
                    output.append("TH");
                    break;
                case '\u00D9':
                case '\u00DA':
                case '\u00DB':
                    output.append("U");
                    break;
                case '\u00DC':
                    output.append("UE");
                    break;
                case '\u00DD':
                case '\u0178':
                    output.append("Y");
                    break;
                case '\u00E0':
                case '\u00E1':
                case '\u00E2':
                case '\u00E3':
                case '\u00E5':
                    output.append("a");
                    break;
                case '\u00E4':
                case '\u00E6':
                    output.append("ae");
                    break;
                case '\u00E7':
                    output.append("c");
                    break;
                case '\u00E8':
                case '\u00E9':
                case '\u00EA':
                case '\u00EB':
                    output.append("e");
                    break;
                case '\u00EC':
                case '\u00ED':
                case '\u00EE':
                case '\u00EF':
                    output.append("i");
                    break;
                case '\u00F0':
                    output.append("d");
                    break;
                case '\u00F1':
                    output.append("n");
                    break;
                case '\u00F2':
                case '\u00F3':
                case '\u00F4':
                case '\u00F5':
                case '\u00F8':
                    output.append("o");
                    break;
                case '\u0152':
                    output.append("OE");
                    break;
                case '\u0153':
                case '\u00F6':
                    output.append("oe");
                    break;
                case '\u00FE':
                    output.append("th");
                    break;
                case '\u00F9':
                case '\u00FA':
                case '\u00FB':
                    output.append("u");
                    break;
                case '\u00FC':
                    output.append("ue");
                    break;
                case '\u00FD':
                case '\u00FF':
                    output.append("y");
                    break;
                case '\u00DF':
                    output.append("ss");
                    break;
                case '\u00A0':
                    output.append("1");
                    break;
                default:
                    // Characters from space to 'z' are copied as they are. Control characters,
                    // '{', '|', '}', '~' and unlisted non-ASCII characters become '1'.
                    if ((str.charAt(i) >= ' ') && (str.charAt(i) <= 'z')) {
                        output.append(str.charAt(i));
                    } else {
                        output.append('1');
                    }
            }
        }
        return output.toString();
    }
}
