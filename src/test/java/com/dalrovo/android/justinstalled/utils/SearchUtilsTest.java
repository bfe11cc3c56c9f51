package com.dalrovo.android.justinstalled.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchUtilsTest {

    @Test
    public void t9KeysMatchNamesWithAccentsAndSymbols() {
        assertEquals("221", SearchUtils.encode("Ab-1"));
        assertEquals("2233", SearchUtils.encode("Café"));
        assertEquals("a combining accent is dropped with its letter kept", "2233", SearchUtils.encode("Cafe\u0301"));
        assertEquals("Maps", SearchUtils.extractMatch("Google Maps", SearchUtils.encode("maps")));
        assertEquals("a symbol inside the match stays in the slice", "Google-Maps",
                SearchUtils.extractMatch("Google-Maps", SearchUtils.encode("googlemaps")));
        assertEquals("Lodz", SearchUtils.stripDiacritics("Łódź"));
    }

    @Test
    public void aQueryWithNoMatchGivesAnEmptySlice() {
        assertEquals("", SearchUtils.extractMatch("Calculator", SearchUtils.encode("mail")));
    }
}
