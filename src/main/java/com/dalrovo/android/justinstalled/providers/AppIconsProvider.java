package com.dalrovo.android.justinstalled.providers;

import androidx.core.content.FileProvider;

/**
 * Serves the saved app icons (the "appicons" folders, internal or external) to the notification
 * views, under its own authority com.dalrovo.android.jinaFS.appiconsprovider; the paths are in
 * res/xml/app_icons_paths.xml. It is a class of its own so that the manifest can declare it next
 * to the general file provider.
 */
public class AppIconsProvider extends FileProvider {
}
