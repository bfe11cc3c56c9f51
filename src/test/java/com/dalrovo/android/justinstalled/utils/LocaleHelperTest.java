package com.dalrovo.android.justinstalled.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocaleHelperTest {

    private final Locale initial = Locale.getDefault();

    @After
    public void restoreDefault() {
        Locale.setDefault(initial);
    }

    @Test
    public void aPersistedLanguageIsAppliedToEveryWrappedContext() {
        Context app = RuntimeEnvironment.getApplication();
        Context italian = LocaleHelper.setLocaleAndPersist(app, "it");
        assertEquals("it", italian.getResources().getConfiguration().getLocales().get(0).getLanguage());

        Locale.setDefault(Locale.ENGLISH);
        Context wrapped = LocaleHelper.wrapWithSystemLocale(app);
        assertEquals("it", wrapped.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void resettingToTheDefaultForgetsThePersistedLanguage() {
        Context app = RuntimeEnvironment.getApplication();
        LocaleHelper.setLocaleAndPersist(app, "it");
        LocaleHelper.getDefaultLanguage(app);
        Context wrapped = LocaleHelper.wrapWithLocale(app, "de");
        assertEquals("de", wrapped.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
