/*
 * Maps letters to cursor rows and rows back to letters for fast-scroll indexing of a list of app
 * names. Each section is one character of the given alphabet; a non-null pinnedLetter is prefixed
 * to it, making a two-character code. getPositionForSection scans the cursor from its first row
 * using normalized, upper-cased app names, while getSectionForPosition reads the label column and
 * compares with a primary-strength collator. Both put the cursor back where they found it.
 * Registered as the cursor's observer, the indexer clears positionCache whenever the data changes,
 * and changeCursor moves that registration.
 */
package app.widget;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.utils.AppUtils;

import logging.LogTags;

import java.text.Collator;

public class AlphabetIndexer extends DataSetObserver implements SectionIndexer {
    /**
     * When set, prefixed to every section letter in both lookups.
     */
    public String pinnedLetter = null;
    public int sectionOffset = 0;

    protected Cursor cursor;
    protected CharSequence alphabet;
    protected int labelColumn;
    private String[] sections;
    /**
     * Cleared on every cursor swap, data change or invalidation.
     */
    private SparseIntArray positionCache;
    private int alphabetLength;

    private Collator collator;

    public AlphabetIndexer(Cursor cursor, int column, CharSequence frequencyLetters) {

        this.cursor = cursor;
        labelColumn = column;
        alphabet = frequencyLetters;

        alphabetLength = alphabet.length();
        sections = new String[alphabetLength];
        for (int i = 0; i < alphabetLength; i++) {
            sections[i] = Character.toString(alphabet.charAt(i));
        }
        positionCache = new SparseIntArray(alphabetLength);

        if (cursor != null) {
            cursor.registerDataSetObserver(this);
        }

        collator = Collator.getInstance();
        // Primary strength ignores case and accents, so "e" and "É" compare equal.
        collator.setStrength(Collator.PRIMARY);

    }

    protected int compareSection(String data, String section) {
        // Compares only the prefix of data as long as the section code; an empty name is compared
        // as a single space.
        String normalized = data.length() == 0 ? " " : data.substring(0, section.length());
        Log.v(LogTags.TAG, String.format("CustomAlphabetIndexer.compare: %s / %s", data, section));

        return collator.compare(normalized, section);
    }

    public void changeCursor(Cursor cursor) {
        // The observer is moved so change notifications come only from the current cursor.
        if (this.cursor != null)
            this.cursor.unregisterDataSetObserver(this);

        this.cursor = cursor;

        if (cursor != null)
            cursor.registerDataSetObserver(this);
        positionCache.clear();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int pos = 0;
        try {
            Cursor cursor = this.cursor;

            // For example, pinnedLetter "A" with section index of 'C' gives "AC".
            String sectionCode = (pinnedLetter != null ? pinnedLetter : "") + Character.toString(alphabet.charAt(sectionIndex));
            // Saved so the scan leaves the caller's cursor position unchanged.
            int currentPos = cursor.getPosition();

            cursor.moveToFirst();
            do {
                String tmpS = InstalledAppInfo.getAppNameNormalized(cursor) != null ? InstalledAppInfo.getAppNameNormalized(cursor).toUpperCase() : "";

                String curValue = tmpS.substring(0, Math.min(sectionCode.length(), tmpS.length()));
                // A second character from space through '@' (space, digits, most punctuation)
                // becomes "1"; with code "AB", "A-Team" reads "A-", becomes "A1", and sorts before
                // "AB".
                if (curValue.length()>1 && curValue.charAt(1)>=' ' && curValue.charAt(1)<='@') {
                    curValue = Character.toString(curValue.charAt(0)) + "1";
                }

                pos = cursor.getPosition();
                // Stops at the first row at or after the section code, which is the section's
                // first row only when rows are ordered by name.
                if (curValue.compareToIgnoreCase(sectionCode)>=0) {
                    Log.v(LogTags.TAG, String.format("CustomAlphabetIndexer.getPositionForSection: BREAK %d -> %s / %s", pos, curValue,sectionCode));
                    // On an overshoot, the previous row is used if its name shares the code's
                    // first letter; with code "AC" and no "AC" names, finding "AD..." steps back
                    // to the last "AB..." row.
                    if (curValue.charAt(0) != sectionCode.charAt(0) || curValue.compareTo(sectionCode)>0) {
                        if (cursor.moveToPrevious()) {
                            String tmpS2 = InstalledAppInfo.getAppNameNormalized(cursor);
                            if (!AppUtils.isNullOrEmpty(tmpS2) && tmpS2.toUpperCase().charAt(0) == sectionCode.charAt(0))
                                pos = cursor.getPosition();
                        }
                    }
                    // If no row reaches the code, the loop ends with pos on the last row.
                    break;
                }
            } while (cursor.moveToNext());
            cursor.moveToPosition(currentPos);
            return pos;
        } catch (Exception ex) {
            // Any failure, such as a null cursor, is logged and the pos reached so far is returned
            // without restoring the cursor.
            Log.e(LogTags.TAG, "Error in getPositionForSection", ex);
        }
        return pos;
    }

    @Override
    public int getSectionForPosition(int position) {
        Log.v(LogTags.TAG, String.format("CustomAlphabetIndexer.getSectionForPosition: "));

        int savedPos = cursor.getPosition();
        try {
            // Clamps into range, e.g. -5 becomes 0 and 100 becomes 9 with 10 rows.
            int correctedPos = Math.max(0, Math.min(position, cursor.getCount() - 1));
            cursor.moveToPosition(correctedPos);

            String curName = cursor.getString(labelColumn);

            // Restored right after reading, so the cursor position is unchanged when the
            // comparisons run.
            cursor.moveToPosition(savedPos);

            // Returns the first section whose code matches the name's prefix; no match, or an
            // exception, yields section 0.
            for (int i = 0; i < alphabetLength; i++) {
                String currentLetter = Character.toString(alphabet.charAt(i));
                if (pinnedLetter != null)
                    currentLetter = pinnedLetter + currentLetter;

                if (compareSection(curName, currentLetter) == 0) {
                    return i;
                }
            }
        } catch (Exception ex) {
            Log.e(LogTags.TAG, "Error in getSectionForPosition", ex);
        }

        return 0;

    }

    @Override
    public Object[] getSections() {
        // Returns the internal array itself.
        return sections;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        positionCache.clear();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        positionCache.clear();
    }
}
