/*
 * Keeps an editable list of named folders, stored in app preferences as a string set. The
 * preference key is the launching intent's action, so each caller gets its own list. Each entry is
 * serialized as name;path, and two default entries are seeded when nothing has been stored yet. A
 * tap selects an entry, a long press renames it, and the menu adds a folder through an external
 * directory picker, removes the selected one, or opens it in a file manager. Every change rewrites
 * the whole stored set.
 */
package com.nortetia.flyme.tools.base;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.nortetia.flyme.common.adapter.BaseListAdapter;
import com.nortetia.flyme.common.adapter.ViewHolder;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderListActivity extends BaseActivity {

    private List<FolderInfo> folders = new ArrayList<FolderInfo>();
    private SharedPreferences prefs;
    private BaseListAdapter<FolderInfo> folderAdapter;
    private String prefKey;
    /**
     * Target of the delete and open menu actions. It is set to the first entry at start and moves
     * on each tap.
     */
    private FolderInfo selectedFolder;

    /**
     * One folder entry. selected is view state only and is not part of the stored string.
     */
    static class FolderInfo {
        public String name;
        public String path;
        public boolean selected;

        /**
         * Accepts exactly two ';'-separated parts; for example, "Pics;dir/Pics" gives name Pics
         * and path dir/Pics. A name containing ';' or an empty path yields null, because split
         * drops trailing empty parts.
         */
        public static FolderInfo parse(String str) {
            String[] parts = str.split(";");
            if (parts.length == 2) {
                FolderInfo folderInfo = new FolderInfo();
                folderInfo.name = parts[0];
                folderInfo.path = parts[1];
                return folderInfo;
            }
            return null;
        }

        @Override
        public String toString() {
            // Inverse of parse, and the form written to preferences.
            return name + ";" + path;
        }
    }

    /**
     * Rebuilds the stored set from the in-memory list. Because it is a HashSet, entries with
     * identical name and path collapse into one, and the reload order may differ from the list
     * order.
     */
    private void saveFolders() {
        Set<String> paths = new HashSet<String>();
        for (FolderInfo folder : folders) {
            paths.add(folder.toString());
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(prefKey, paths);
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result is dropped before the Uri is read.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1:
                Uri uri = data.getData();
                String path = uri.getPath();
                if (path != null) {
                    FolderInfo fi = new FolderInfo();
                    // The stored path is shortened by FileUtils, while the name is the last
                    // segment of the full path. The open action expands the path back.
                    fi.path = FileUtils.shortenStoragePath(path);
                    fi.name = new File(path).getName();
                    // The new entry is appended, the adapter refreshed, and the whole set saved at
                    // once.
                    folders.add(fi);
                    folderAdapter.setItems(folders);
                    folderAdapter.notifyDataSetChanged();
                    saveFolders();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intent's data string becomes the title, and its action becomes the preference key.
        String title = getIntent().getDataString();
        super.onCreate(savedInstanceState);
        setTitle(title);
        prefs = FileUtils.getAppPreferences(this);
        prefKey = getIntent().getAction();
        setContentView(R.layout.folder_list);
        ListView list = (ListView) findViewById(android.R.id.list);
        Set<String> folderSet = prefs.getStringSet(prefKey, null);

        // A null set means nothing has been saved yet, so the two constant entries are parsed and
        // saved. An empty saved set is loaded as an empty list instead.
        if (folderSet == null) { // first load
            FolderInfo folderInfo = FolderInfo.parse(ConstUtils.ToolsWallPaperDir);

            folders.add(folderInfo);
            folderInfo = FolderInfo.parse(ConstUtils.CustomizeWallPaperDir);
            folders.add(folderInfo);
            saveFolders();
        } else {
            // Strings that fail to parse are skipped.
            for (String path : folderSet) {
                FolderInfo fi = FolderInfo.parse(path);
                if (fi != null) {
                    folders.add(fi);
                }
            }
        }

        folderAdapter = new BaseListAdapter<FolderInfo>(this, folders
                , R.layout.folder_item) {

            @Override
            public void bindView(ViewHolder holder, FolderInfo item) {
                holder.setText(R.id.title, item.name);
                holder.setText(R.id.summary, item.path);
                // INVISIBLE rather than GONE keeps the icon's space, so marked and unmarked rows
                // line up.
                holder.setVisibility(R.id.icon, item.selected
                        ? View.VISIBLE
                        : View.INVISIBLE);
            }
        };
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Clears selected on every entry except the tapped one, so exactly one stays
                // marked, and remembers that entry for delete and open.
                for (int i = 0; i < folderAdapter.getCount(); i++) {
                    ((FolderInfo) folderAdapter.getItem(i)).selected = (i == pos);
                    if (i == pos) {
                        selectedFolder = (FolderInfo) folderAdapter.getItem(i);
                    }
                }
                folderAdapter.notifyDataSetChanged();
            }

        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final EditText nameEdit = new EditText(FolderListActivity.this);
                final FolderInfo folder = (FolderInfo) folderAdapter.getItem(position);
                nameEdit.setText(folder.name);

                new AlertDialog.Builder(FolderListActivity.this)
                        .setTitle(R.string.edit_name)
                        .setView(nameEdit)

                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // An empty name falls back to the last path segment; for
                                        // example, path dir/Pictures gives Pictures.
                                        folder.name = nameEdit.getText().toString();
                                        if (StringUtils.isEmpty(folder.name)) {
                                            folder.name = new File(folder.path).getName();
                                        }
                                        folderAdapter.setItems(folders);
                                        folderAdapter.notifyDataSetChanged();
                                        saveFolders();
                                    }
                                })

                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return false;
            }
        });
        list.setAdapter(folderAdapter);
        // Marking the first entry gives delete and open a target before any tap.
        if (folders.size() > 0) {
            selectedFolder = folders.get(0);
            selectedFolder.selected = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                Intent intent = new Intent();
                // Launches an external directory picker whose result returns as request 1. If no
                // activity handles it, the exception is only logged and nothing is added.
                intent.setAction("com.meizu.action.SAVE_FILE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(Intent.EXTRA_TITLE, "选择目录");
                intent.putExtra("init_directory",
                        Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
                try {
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.delete:
                if (selectedFolder != null) {
                    // After removal, selection moves to the first remaining entry, if any, and the
                    // set is saved.
                    folders.remove(selectedFolder);
                    folderAdapter.setItems(folders);
                    folderAdapter.notifyDataSetChanged();
                    if (folders.size() > 0) {
                        selectedFolder = folders.get(0);
                        selectedFolder.selected = true;
                    }
                    saveFolders();
                }
                break;

            case R.id.open:
                if (selectedFolder != null) {
                    // The short stored path is expanded back to a full storage path before
                    // opening.
                    FileUtils.openFileManager(this, FileUtils.expandStoragePath(selectedFolder.path));
                }
                break;
        }

        return true;
    }
}
