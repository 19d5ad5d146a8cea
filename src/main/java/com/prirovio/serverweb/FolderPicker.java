/*
 * Shows a dialog that browses the file system from the app's web root and lets the user pick a
 * directory or, when selectFiles is set, a file. refreshList rebuilds the adapter from currentDir:
 * an UP row unless at "/", then readable subdirectories sorted by path, then, in file mode, plain
 * files. Row taps either move currentDir and rebuild, or record selectedFile; the OK button passes
 * the dialog to the PreferenceLighttpd listener through onFolderPicked, and both buttons dismiss
 * it. Directory icons are two-layer drawables that cross-fade while a row stays pressed or
 * selected.
 */
package com.prirovio.serverweb;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class FolderPicker extends Dialog implements View.OnClickListener,	AdapterView.OnItemClickListener {
    /**
     * Notified only from the OK button; when null, OK just dismisses like Cancel.
     */
    private PreferenceLighttpd listener;
    /**
     * When false, only directories are listed and the picked path is the directory shown; when
     * true, files are listed too and one must be tapped to be picked.
     */
    private boolean selectFiles;

    private TextView pathView;
    private View okButton;
    private ListView listView;

    /**
     * Directory whose contents the list shows; replaced on each directory tap.
     */
    private Folder currentDir;
    private File homeDir;
    private FolderAdapter adapter;

    private File rootDir;
    /**
     * File tapped last in file mode; cleared when a directory is entered, so OK right after
     * navigating yields a null path.
     */
    private Folder selectedFile;

    /**
     * Directories are listed only if readable, so a tap on a row never enters one it cannot list;
     * the UP entry may, and such a folder shows no rows.
     * Plain files are listed whether readable or not.
     */
    private FileFilter directoryFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isDirectory() && file.canRead();
        }
    };
    private FileFilter fileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile();
        }
    };

    public FolderPicker(Context context, PreferenceLighttpd listener, int theme) {
        this(context, listener, theme, false);
    }

    public FolderPicker(Context context, PreferenceLighttpd listener, int theme,
                        boolean selectFiles) {
        super(context, theme);

        this.listener = listener;
        this.selectFiles = selectFiles;

        setTitle(R.string.title_dialog_select_directory);
        setContentView(R.layout.file_picker);
        
        // The web root is created if missing; if it still does not exist, browsing starts at the
        // file-system root.
        File startPoint = new File(App.getWebRootPath());
        if (!startPoint.exists()) {
        	startPoint.mkdirs();
			if (!startPoint.exists())
				startPoint = new File("/");
        	
        }
        
        homeDir = startPoint;
        // Compared with currentDir to decide whether an UP row is shown.
        rootDir = new File("/");

        okButton = findViewById(R.id.ok);
        okButton.setOnClickListener(this);

        findViewById(R.id.cancel).setOnClickListener(this);

        pathView = (TextView) findViewById(R.id.path);
        pathView.setSelected(true);

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        // Rows fade in over 250 ms each time refreshList restarts the layout animation.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250);
        listView.setLayoutAnimation(new LayoutAnimationController(anim));

        adapter = new FolderAdapter(this);
        listView.setAdapter(adapter);

        // Wrapped in Folder so that currentDir and the adapter items share one type.
        currentDir = new Folder(this, homeDir.getAbsolutePath());

        refreshList();
    }

    /**
     * Rebuilds the whole list from currentDir and scrolls back to the top; the path label shows
     * the directory again, replacing any file path set by a tap.
     */
    private void refreshList() {
        pathView.setText(currentDir.getAbsolutePath());

        adapter.clear();

        if (!currentDir.equals(rootDir)) { // No UP entry in the root directory
            // File equality compares paths, so only a currentDir of exactly "/" skips this row;
            // the row's Folder points at the parent, so tapping it moves one level up.
            adapter.addFolder(new Folder(this, currentDir, true));
        }

        File[] dirs = currentDir.listFiles(directoryFilter);
        if (dirs == null) dirs = new File[0]; // the folder could not be listed
        // File's natural order compares path strings, so names sort case-sensitively, e.g. "Zeta"
        // before "alpha".
        Arrays.sort(dirs);
        for (int i = 0; i < dirs.length; i++) {
            adapter.addFolder(new Folder(this, dirs[i]));
        }

        // Files come after all directories and are sorted the same way.
        if (selectFiles) {
            File[] files = currentDir.listFiles(fileFilter);
            if (files == null) files = new File[0];
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                adapter.addFolder(new Folder(this, files[i]));
            }
        }

        adapter.notifyDataSetChanged();
        listView.setSelection(0);
        listView.startLayoutAnimation();
    }

    /**
     * In directory mode the result is the directory being shown; in file mode it is the tapped
     * file, or null if none was tapped since the last directory change.
     */
    public String getSelectedPath() {
        if (!selectFiles) {
            return currentDir.getAbsolutePath();
        }

        if (selectedFile != null) {
            return selectedFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Handles both OK and Cancel: only OK notifies the listener, with BUTTON_POSITIVE, and the
     * dialog is dismissed in both cases, after the listener returns.
     */
    public void onClick(View v) {
        if (v == okButton && listener != null) {
            listener.onFolderPicked(this, BUTTON_POSITIVE);
        }
        dismiss();
    }

    /**
     * In file mode the tapped row decides: a directory, including UP, is entered and the selection
     * cleared, while a plain file is selected and its path shown. In directory mode every listed
     * row was a directory when listed, so the tap enters it.
     */
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        if (selectFiles) {
            Folder lastDir = (Folder) adapter.getItem(position);

            if (lastDir.isDirectory()) {
                currentDir = lastDir;
                refreshList();
                selectedFile = null;
            } else {
                pathView.setText(lastDir.getAbsolutePath());
                selectedFile = lastDir;
            }
        } else {
            currentDir = (Folder) adapter.getItem(position);
            refreshList();
        }
    }

    /**
     * Holds the rows of the current listing in display order; clear and addFolder only change the
     * list, and refreshList calls notifyDataSetChanged afterwards.
     */
    private static class FolderAdapter extends BaseAdapter {
    	final FolderPicker picker;
        ArrayList<Folder> folders = new ArrayList<Folder>();
        LayoutInflater inflater;

        private Drawable[] upIcons;
        private Drawable[] folderIcons;

        @SuppressWarnings("deprecation")
        public FolderAdapter(FolderPicker picker) {
        	this.picker = picker;
            inflater = LayoutInflater.from(picker.getContext());

            Resources res = picker.getContext().getResources();
            // On Lollipop and later the drawables are resolved with the dialog's theme. Each array
            // holds two drawables from the same resource, the two layers that
            // FolderTransitionDrawable cross-fades.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	upIcons = new Drawable[] {
                        res.getDrawable(R.drawable.wv_upanim, this.picker.getContext().getTheme()),
                        res.getDrawable(R.drawable.wv_upanim, this.picker.getContext().getTheme())
                };
                folderIcons = new Drawable[] {
                        res.getDrawable(R.drawable.wv_folderanim, this.picker.getContext().getTheme()),
                        res.getDrawable(R.drawable.wv_folderanim, this.picker.getContext().getTheme())
                };
            } else {
            	upIcons = new Drawable[] {
                        res.getDrawable(R.drawable.wv_upanim),
                        res.getDrawable(R.drawable.wv_upanim)
                };
                folderIcons = new Drawable[] {
                        res.getDrawable(R.drawable.wv_folderanim),
                        res.getDrawable(R.drawable.wv_folderanim)
                };
            }
        }

        public void clear() {
            folders.clear();
        }

        public void addFolder(Folder folder) {
            folders.add(folder);
        }

        public int getCount() {
            return folders.size();
        }

        public Object getItem(int position) {
            return folders.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
		public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so no icon state
            // carries over between positions.
            View row = inflater.inflate(R.layout.file_picker_row, parent, false);
            Folder f = folders.get(position);

            TextView text = (TextView) row.findViewById(R.id.file_name);

            Drawable icon = null;

            if (f.up) {
                text.setText("[UP]");
                // Each row gets its own transition state, while the layer drawables in upIcons and
                // folderIcons are shared by all rows.
                icon = new FolderTransitionDrawable(upIcons);
            } else {
                text.setText(f.getName());
                if (f.isDirectory()) {
                    icon = new FolderTransitionDrawable(folderIcons);
                }
            }
            View ic = row.findViewById(R.id.file_ic);
            // Plain files get a null background and so show no icon.
            ic.setBackgroundDrawable(icon);

            return row;
        }
    }

    /**
     * Cross-fades two layers: layer 0 is drawn with alpha and layer 1 with 255 - alpha. After a
     * row has been pressed or selected for 500 ms, alpha falls towards 0; when that state ends, it
     * climbs back to 255.
     */
    private static class FolderTransitionDrawable extends LayerDrawable implements Runnable {
		private static final int[] STATE_SELECTED = { android.R.attr.state_selected };
        private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };

        /**
         * 255 shows only layer 0, 0 shows only layer 1.
         */
        private int alpha = 255;
        private int startAlpha;
        private int endAlpha;
        /**
         * Zero while no transition runs; draw treats it as the idle flag.
         */
        private long startTime;
        private long endTime;
        private boolean active;

        public FolderTransitionDrawable(Drawable[] layers) {
            super(layers);
        }

        /**
         * The duration scales with the distance left, 400 ms for the full 255: fading from alpha
         * 255 takes 400 ms, and returning from alpha 102 takes (153 * 400) / 255 = 240 ms.
         * Starting from the current alpha lets a reversal mid-fade continue without a jump.
         */
        private void startTransition(boolean up) {
            startTime = SystemClock.uptimeMillis();
            startAlpha = alpha;
            endTime = startTime;
            if (up) {
                endAlpha = 0;
                endTime += ((alpha * 400) / 255);
            } else {
                endAlpha = 255;
                endTime += (((255 - alpha) * 400) / 255);
            }

            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            boolean done = true;
            if (startTime != 0) {
                long now = SystemClock.uptimeMillis();
                done = now > endTime;
                if (done) {
                    startTime = 0;
                    alpha = endAlpha;
                } else {
                    // Linear interpolation: halfway through a 400 ms fade from 255 to 0, t is 0.5
                    // and alpha is 127.
                    float t = (float) (now - startTime) / (endTime - startTime);
                    alpha = (int) (startAlpha + t * (endAlpha - startAlpha));
                }
            }
            
            Drawable d1 = getDrawable(0);
            d1.setAlpha(alpha);
            d1.draw(canvas);
            Drawable d2 = getDrawable(1);
            d2.setAlpha(255 - alpha);
            d2.draw(canvas);

            // A redraw is requested every frame until the end time has passed.
            if (!done) {
                invalidateSelf();
            }
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
		protected boolean onStateChange(int[] state) {
            // Either pressed or selected counts as active.
            boolean isActive = StateSet.stateSetMatches(STATE_SELECTED, state)
                    | StateSet.stateSetMatches(STATE_PRESSED, state);
            if (isActive != active) {
                active = isActive;

                if (!isActive) {
                    // Cancels a fade still waiting out its 500 ms delay, then fades back unless
                    // alpha is already 255.
                    unscheduleSelf(this);
                    if (alpha != 255) {
                        startTransition(false);
                    }
                } else {
                    // The fade starts only if the row stays active for 500 ms; run is the
                    // scheduled callback.
                    scheduleSelf(this, SystemClock.uptimeMillis() + 500);
                }
                return true;
            }

            return false;
        }

        public void run() {
            startTransition(true);
        }
    }

    /**
     * A File with the up flag that marks the [UP] row; it is also the adapter's item type and the
     * type of currentDir.
     */
    private static class Folder extends File {
		boolean up;
		final FolderPicker picker;

        public Folder(final FolderPicker owner, String filePath) {
            super(filePath);
            this.picker = owner;
        }

        public Folder(final FolderPicker owner, File file) {
            super(file.getAbsolutePath());
            this.picker = owner;
        }

        public Folder(final FolderPicker owner, File file, boolean isUp) {
            // Takes the parent of the given file and sets up whatever isUp holds.
            super(file.getParent());
            this.picker = owner;
            up = true;
        }
    }
}
