package ui;

/**
 * Checks on text typed into the search fields before it is used as a filter.
 */
public abstract class InputValidator {

    /**
     * The single quote breaks the quoted filters built from the search text, so it is not allowed
     * (the search fields also strip it with AppUtils.addSingleQuoteFilter).
     */
    public static boolean hasForbiddenChars(CharSequence text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\'') return true;
        }
        return false;
    }
}
