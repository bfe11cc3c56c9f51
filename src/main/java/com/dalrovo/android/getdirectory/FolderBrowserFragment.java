package com.dalrovo.android.getdirectory;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the storage roots, then the folders of the chosen one; only folders are shown.
 */
public class FolderBrowserFragment extends Fragment {

    public interface PathListener {
        void onPathChanged(String pathToShow);

        void onPathSelected(FolderBrowserFragment fragment, ArrayList paths);
    }

    private PathListener pathListener;
    private File currentDir = null;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public void setPathListener(PathListener pathListener) {
        this.pathListener = pathListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File chosen = entries.get(position);
                if (currentDir == null && pathListener != null) {
                    ArrayList paths = new ArrayList();
                    paths.add(chosen.getAbsolutePath());
                    pathListener.onPathSelected(FolderBrowserFragment.this, paths);
                } else {
                    openDir(chosen);
                }
            }
        });
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String startPath = getArguments() != null ? getArguments().getString("START_PATH") : null;
        if (startPath != null && new File(startPath).isDirectory()) {
            openDir(new File(startPath));
        } else {
            showRoots();
        }
    }

    public File getCurrentDir() {
        return currentDir;
    }

    public boolean isAtRoot() {
        return currentDir == null;
    }

    public boolean canCreateFolder() {
        return currentDir != null && currentDir.canWrite();
    }

    public void openPath(String path) {
        openDir(new File(path));
    }

    public void openDir(File dir) {
        currentDir = dir;
        entries.clear();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    entries.add(child);
                }
            }
        }
        Collections.sort(entries);
        showEntries(false);
        if (pathListener != null) {
            pathListener.onPathChanged(dir.getAbsolutePath());
        }
    }

    public void refresh() {
        if (currentDir != null) {
            openDir(currentDir);
        } else {
            showRoots();
        }
    }

    /**
     * One level up; false when already at the storage roots.
     */
    public boolean goBack() {
        if (currentDir == null) {
            return false;
        }
        File parent = currentDir.getParentFile();
        if (parent == null || isStorageRoot(currentDir) || !parent.canRead()) {
            showRoots();
        } else {
            openDir(parent);
        }
        return true;
    }

    public void release() {
        pathListener = null;
    }

    private void showRoots() {
        currentDir = null;
        entries.clear();
        entries.addAll(getStorageRoots());
        showEntries(true);
        if (pathListener != null) {
            pathListener.onPathChanged("");
        }
    }

    private boolean isStorageRoot(File dir) {
        return getStorageRoots().contains(dir);
    }

    /**
     * The shared storage, and the root of every other volume the app can write to.
     */
    private List<File> getStorageRoots() {
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        if (getContext() != null) {
            for (File appDir : getContext().getExternalFilesDirs(null)) {
                if (appDir == null) {
                    continue;
                }
                // The volume root sits above Android/data/<package>/files
                String path = appDir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                File root = index > 0 ? new File(path.substring(0, index)) : appDir;
                if (!roots.contains(root)) {
                    roots.add(root);
                }
            }
        }
        return roots;
    }

    private void showEntries(boolean fullPath) {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        for (File entry : entries) {
            adapter.add(fullPath ? entry.getAbsolutePath() : entry.getName());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public String toString() {
        return "FolderBrowserFragment" + Arrays.toString(new Object[]{currentDir});
    }
}
