/*
 * Lets the user browse local storage as a list, starting at a path given in the "where" extra or
 * else at the SD card path. navigateTo lists a directory through showFiles, which rebuilds the
 * shared entries list ("." first, ".." when allowed, then sorted visible files with icons picked
 * by extension) and installs a new adapter. onListItemClick turns an entry's text back into a file
 * by appending it to currentDir. When the browser was started with a path, clicking a file opens
 * it in a viewer. Otherwise a dialog offers preview (0) or returning the path as the activity
 * result (1), both reading selectedPath.
 */
package com.velrodex.sms;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velrodex.app.hcsmspad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileBrowserActivity extends BaseListActivity implements DialogInterface.OnClickListener {
	enum PathMode {
		ABSOLUTE, RELATIVE
	};

	/**
	 * True only when a "where" path was passed. It makes file clicks open a viewer and turns off
	 * the custom back handling.
	 */
	private boolean fromIntent = false;

	// Display full path or path relative to current folder
	private final PathMode pathMode = PathMode.RELATIVE;
	/**
	 * Shared with the adapter through setItems and indexed by onListItemClick, so both see the
	 * same rows.
	 */
	private List<FileEntry> entries = new ArrayList<FileEntry>();
	private File currentDir = new File(AppHelper.getSdCardPath() + "/");
	/**
	 * Set when a file is clicked and read later by the dialog's onClick.
	 */
	private String selectedPath;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.base_list_activity);

		// Activity creation
		Intent preIntent = getIntent();
		String path = null;
		if (preIntent != null) {
			path = preIntent.getStringExtra("where");
		}
		// A missing or empty extra falls back to the SD card directory.
		if (TextUtils.isEmpty(path)) {
			openDefaultDirectory();
		} else {
			fromIntent = true;
			File dirFile = new File(path);
			navigateTo(dirFile);
		}
		setSelection(0);
		setupViews();
	}

	private void openDefaultDirectory() {
		File dirFile = new File(AppHelper.getSdCardPath());
		navigateTo(dirFile);
	}

	private void navigateTo(File aDirectory) {
		// The header shows the full absolute path because rows only carry names relative to it.
		if(pathMode==PathMode.RELATIVE)
			showPath(aDirectory.getAbsolutePath());

		// Selecting a file or directory
		if (aDirectory.isDirectory()) {
			// Only directories become currentDir; passing a file leaves the listing unchanged.
			currentDir = aDirectory;
			// listFiles can return null for an unreadable directory; showFiles then lists only "."
			// and maybe "..".
			showFiles(aDirectory.listFiles());
		} else {
			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {

				}
			};
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			};
		}
	}

	private void showFiles(File[] files) {
		entries.clear();
		// Current directory
		entries.add(new FileEntry(".", getResources().getDrawable(R.drawable.ic_file_folder)));
		// Parent directory
		if (!currentDir.getParent().equals("/")) {
			entries.add(new FileEntry("..", getResources().getDrawable(R.drawable.ic_file_uponelevel)));
		}

		// Files and directories
		if (files != null && files.length > 0) {
			// Directories come first, then names compared ignoring case: a folder "Music" precedes
			// "a.txt", and "A.txt" precedes "b.png".
			Arrays.sort(files, new Comparator() {
				@Override
				public int compare(Object arg0, Object arg1) {
					return compareFiles((File) arg0, (File) arg1);
				}

				public int compareFiles(File f1, File f2) {
					if (f1.isDirectory() && f2.isFile()) {
						return -1;
					} else if (f1.isFile() && f2.isDirectory()) {
						return 1;
					} else {
						return f1.getName().compareToIgnoreCase(f2.getName());
					}
				}
			});
			for (File file : files) {
				// Skip hidden files
				if (!file.isHidden()) {
					String fileName = file.getName();
					Drawable icon;
					
					if (file.isDirectory()) {
						icon = getResources().getDrawable(R.drawable.ic_file_folder);
					} else {
						// Checks run in order (text, image, html, video, audio) and the first
						// suffix match wins. Matching is case-sensitive through endsWithAny.
						if (endsWithAny(fileName, getResources().getStringArray(R.array.textEnds))) {
							icon = getResources().getDrawable(R.drawable.ic_file_papers);
						} else if (endsWithAny(fileName, getResources().getStringArray(R.array.imageEnds))) {
							icon = getResources().getDrawable(R.drawable.ic_file_pic);
						} else if (endsWithAny(fileName, getResources().getStringArray(R.array.htmlEnds))) {
							icon = getResources().getDrawable(R.drawable.ic_file_web);
						} else if (endsWithAny(fileName, getResources().getStringArray(R.array.videoEnds))) {
							icon = getResources().getDrawable(R.drawable.ic_file_video);
						} else if (endsWithAny(fileName, getResources().getStringArray(R.array.audioEnds))) {
							icon = getResources().getDrawable(R.drawable.ic_file_music);
						} else {
							icon = getResources().getDrawable(R.drawable.ic_file_unknow);
						}
					}

					switch (pathMode) {
						case ABSOLUTE:
							entries.add(new FileEntry(file.getPath(), icon));
							break;
						case RELATIVE:
							// Strips the currentDir prefix but keeps the slash: in /mnt/sdcard,
							// /mnt/sdcard/a.jpg shows as "/a.jpg", which onListItemClick appends
							// back.
							int currentPathLength = currentDir.getAbsolutePath().length();
							entries.add(new FileEntry(file.getAbsolutePath().substring(currentPathLength), icon));
							break;
					}
				}
			}

		}

		// List adapter
		FileListAdapter adapter = new FileListAdapter(this);
		adapter.setItems(entries);

		setListAdapter(adapter);
	}

	/**
	 * Case-sensitive suffix test; an empty suffix array gives false.
	 */
	private boolean endsWithAny(String fileName, String[] ends) {
		for (String str : ends) {
			if (fileName.endsWith(str))
				return true;
		}
		return false;
	}

	private void navigateUp() {
		if (!currentDir.getParent().equals("/")) {
			navigateTo(currentDir.getParentFile());
		}
	}

	/**
	 * Returns the chosen path under "filePath" with RESULT_OK and closes the browser.
	 */
	private void returnFilePath(String path) {
		Intent kintent = new Intent();
		kintent.putExtra("filePath", path);
		setResult(RESULT_OK, kintent);
		finish();

	}

	/**
	 * Picks the MIME type by extension. Images prefer a content Uri from findImageUri and fall
	 * back to a file Uri. Files matching no list show an error dialog and start nothing.
	 */
	private void openFile(String fileNameStr) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		File file = new File(fileNameStr);
		Uri uri = Uri.fromFile(file);

		if (endsWithAny(fileNameStr, getResources().getStringArray(R.array.imageEnds))) {
			Uri imageUri = AppHelper.findImageUri(FileBrowserActivity.this, fileNameStr);
			if (imageUri != null) {
				intent.setDataAndType(imageUri, "image/*");
			} else {
				intent.setDataAndType(uri, "image/*");
			}
		} else if (endsWithAny(fileNameStr, getResources().getStringArray(R.array.videoEnds))) {
			intent.setDataAndType(uri, "video/*");
		} else if (endsWithAny(fileNameStr, getResources().getStringArray(R.array.audioEnds))) {
			intent.setDataAndType(uri, "audio/*");
		} else if (endsWithAny(fileNameStr, getResources().getStringArray(R.array.textEnds)) || endsWithAny(fileNameStr, getResources().getStringArray(R.array.htmlEnds))) {
			intent.setDataAndType(uri, "text/*");
		} else {
			AppHelper.showErrorDialog(FileBrowserActivity.this, getApplicationContext().getString(R.string.retry_dialog_title), getApplicationContext().getString(R.string.cant_preview_file_message));
			return;
		}
		startActivity(intent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// getItemId returns the position, so the id indexes entries directly.
		final int index = (int) id;
		String selectedFileString = entries.get(index).getText();
		if (selectedFileString.equals(".")) {
			// Refresh
			navigateTo(currentDir);
		} else if (selectedFileString.equals("..")) {
			navigateUp();
		} else {
			File clickedFile = null;
			switch (pathMode) {
				case ABSOLUTE:
					clickedFile = new File(entries.get(index).getText());
					break;
				case RELATIVE:
					// The relative text is appended to the directory path, e.g. /mnt/sdcard +
					// /a.jpg. For a file, the open or dialog step runs first, and navigateTo
					// afterwards leaves currentDir unchanged.
					clickedFile = new File(currentDir.getAbsolutePath() + entries.get(index).getText());
					if (clickedFile.isFile()) {
						selectedPath = clickedFile.getAbsolutePath();
						if (fromIntent) {
							openFile(selectedPath);
						} else {
							Dialog d = createOpenDialog(selectedPath);
							d.show();
						}
					}

			}
			// Both path modes assign clickedFile, so directories always get listed here.
			if (clickedFile != null)
				navigateTo(clickedFile);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks up one level in normal mode until the parent is root; at the top, or in
		// fromIntent mode, the default handling finishes the activity.
		if (!fromIntent && (keyCode == KeyEvent.KEYCODE_BACK) && !currentDir.getParent().equals("/")) {
			navigateUp();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Text is ".", "..", or a path in the current mode. Comparing uses that text and throws
	 * IllegalArgumentException when it is null.
	 */
	public class FileEntry implements Comparable {
		private String mText = "";

		private boolean mSelectable = true;

		private Drawable mIcon;

		@Override
		public int compareTo(Object another) {
			return compareByText((FileEntry) another);
		}

		public FileEntry(String text, Drawable icon) {
			mIcon = icon;
			mText = text;
		}

		public boolean isSelectable() {
			return mSelectable;
		}

		public void setSelectable(boolean selectable) {
			mSelectable = selectable;
		}

		public String getText() {
			return mText;
		}

		public void setText(String text) {
			mText = text;
		}

		public void setIcon(Drawable icon) {
			mIcon = icon;
		}

		public Drawable getIcon() {
			return mIcon;
		}

		public int compareByText(FileEntry another) {
			if (mText != null)
				return mText.compareTo(another.getText());
			else
				throw new IllegalArgumentException();
		}

	}

	/**
	 * setItems keeps the caller's list reference, so the rows follow the activity's entries list.
	 */
	public class FileListAdapter extends BaseAdapter {
		private Context mContext;

		private List<FileEntry> items = new ArrayList<FileEntry>();

		public boolean isMultiSelect() {
			return false;
		}

		public FileListAdapter(Context context) {
			mContext = context;
		}

		public void addItem(FileEntry it) {
			items.add(it);
		}

		public void setItems(List<FileEntry> lit) {
			items = lit;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		public boolean isItemSelectable(int position) {
			return items.get(position).isSelectable();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IconTextRow btv;
			// Recycled rows are reused as IconTextRow and only get their text and icon replaced.
			if (convertView == null) {
				btv = new IconTextRow(mContext, items.get(position));
			} else {
				btv = (IconTextRow) convertView;
				btv.setText(items.get(position).getText());
				btv.setIcon(items.get(position).getIcon());
			}
			return btv;
		}
	}

	/**
	 * The title joins a size label with the file's formatted byte length. Item 0 previews, item 1
	 * adds it as an attachment; -1 means nothing is preselected, and clicks go to this activity.
	 */
	private Dialog createOpenDialog(String aFile) {
		ContextThemeWrapper wrapper = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		String[] items = new String[] { getString(R.string.themes_preview_title),    	
	        	getString(R.string.add_attachment) };
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
	            wrapper, android.R.layout.simple_list_item_1, items);
		
		ThemedAlertDialog.ThemedAlertBuilder builder = new ThemedAlertDialog.ThemedAlertBuilder(wrapper);
		
		File file = new File(aFile);
		builder.setTitle(getApplicationContext().getString(R.string.file_size_title) + AppHelper.formatSize(Long.toString(file.length())));
		builder.setSingleChoiceAdapter(adapter, -1, this);
		return builder.create();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Logger2.logMessage("", "onclick:" + which);
		dialog.dismiss();
		// Indexes match the item order built in createOpenDialog; any other value is ignored after
		// dismissing.
		switch (which) {
			case 0:
				openFile(selectedPath);
				break;
			case 1:
				returnFilePath(selectedPath);
				break;
		}
	}
}
