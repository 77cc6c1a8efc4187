/*
 * Keeps an ordered list of files to read with a current read position, and stores it as a
 * tab-separated text file in the ".config" folder under the ArticleStates default path. The
 * navigation methods move mCurrentReadPos, and most editing methods stamp mModifyTime, which save
 * writes into the file's header line and open reads back. save writes a ".new" file, renames it
 * over the list file, and then records the file's hash and time in ArticleStates. open either
 * replaces the list from its own file or, when given an external file, merges that file's entries
 * into the current list. Paths under the default path are stored relative to it, and other paths
 * get the device sync prefix from SyncSupport.
 */
package com.weldabex.ttssetup.artstates;

import android.content.SharedPreferences;

import com.weldabex.ttssetup.AndyUtil;
import com.weldabex.ttssetup.AvarSupport;
import com.weldabex.ttssetup.CldWrapper;
import com.weldabex.ttssetup.IntShuffleBag;
import com.weldabex.ttssetup.Lt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Pattern;

public class ReadListBase {
	public static final String CURR_LIST_PREF = "CURR_LIST_PREF";
    public enum ListKind{ARTICLES, EBOOKS}

    /**
     * Splits list-file lines on tabs: the header is "pos<TAB>modTime" and each entry is "path" or
     * "path<TAB>title".
     */
    static final Pattern splitPattern = Pattern.compile("\\t", 0);
	/**
	 * Indexed by ListKind ordinal in getListFullPath, so the order must match the enum: ARTICLES
	 * uses ".rlst" and EBOOKS uses ".elst".
	 */
	static final String[] extensions = {".rlst", ".elst"};
    /**
     * mModifyTime is the time the content last changed, and it travels in the file header;
     * mReadSaveTime is when this object last saved or loaded the file.
     */
    private long mModifyTime = 0L, mReadSaveTime = 0L;
	/**
	 * Shuffle bag of indices for getNextRandom, rebuilt whenever its size no longer matches the
	 * list.
	 */
	private IntShuffleBag _sb = null;
    private ArrayList<ReadListItem> mReadList;
    private int mCurrentReadPos;
    private ListKind mListKind;
	private String mListName;
	public ReadListBase() {
		mReadList = new ArrayList<>();
	    mCurrentReadPos = 0;
	    mListKind = ListKind.ARTICLES;
	}

    /**
     * A null or empty name leaves mListName null, so getListName later falls back to the stored
     * preference.
     */
    public ReadListBase(ListKind lk, String listName) {
        mReadList = new ArrayList<>();
        mCurrentReadPos = 0;
	    if (listName != null && !"".equals(listName))
		    mListName = listName;
        mListKind = lk;
    }

    /**
     * The copy gets its own ArrayList but shares the item objects with b; the shuffle bag and
     * mReadSaveTime start fresh.
     */
    public ReadListBase(ReadListBase b) {
	    mReadList = new ArrayList<>(b.mReadList);
        mCurrentReadPos = b.mCurrentReadPos;
	    mListName = b.mListName;
	    mModifyTime = b.mModifyTime;
        mListKind = b.mListKind;
    }

    public ListKind getListKind() {
        return mListKind;
    }

    public ArrayList<ReadListItem> getList() {
	    return mReadList;
    }

	public int getReadPos() {
		return mCurrentReadPos;
	}

    /**
     * Returns false without changes when val is out of range or already current, so only a real
     * move stamps mModifyTime.
     */
    public boolean setReadPos(int val) {
        if (val < 0 || val == mCurrentReadPos || val >= mReadList.size())
            return false;
        mCurrentReadPos = val;
	    mModifyTime = System.currentTimeMillis();
        return true;
    }
		
    /**
     * Linear search using File.equals, which compares path strings, so the same file reached by a
     * different path is not found.
     */
    public int findFile(File file) {
		for (int i=0; i < mReadList.size(); i++) {
			if (mReadList.get(i).file.equals(file)) {
				return i;
			}
		}
		return -1;
    }

    /**
     * Adding a path that is already on the list does nothing and leaves the modify time as it is.
     */
    public void add(File file, String title) {
        if (findFile(file) >= 0)
            return;
	    mReadList.add(new ReadListItem(file, title));
	    mModifyTime = System.currentTimeMillis();
    }

	public File get(int index) 
	{		
		if (index > -1 && index < mReadList.size() )
			return mReadList.get(index).file;
		else
			return null;
	}

	/**
	 * If newName has no extension, the old one is kept: renaming "a.html" to "b" gives "b.html".
	 * The file stays in its folder, and on success the title is cleared so getTitle uses the new
	 * name. The modify time is not stamped.
	 */
	public boolean rename(int index, String newName) {
        if (index < 0 || index >= mReadList.size())
            return false;
        String oldName = mReadList.get(index).file.getName();

        int dotPos = oldName.lastIndexOf('.');
        String oldExt = (dotPos > -1)? oldName.substring(dotPos) : "";
        dotPos = newName.lastIndexOf('.');
        String newExt = (dotPos > -1)? newName.substring(dotPos) : "";
        if (newExt.equals(""))
            newName = newName + oldExt;

        final String newPath = mReadList.get(index).file.getParent() + "/" + newName;
        File nf = new File(newPath);
        boolean rez = mReadList.get(index).file.renameTo(nf);
        if (rez) {
	        mReadList.get(index).file = nf;
	        mReadList.get(index).title = null;
        }
        return rez;
    }

	public File getCurrent() 
	{
		if (mReadList.size() == 0)
			return null;
		// An out-of-range position is reset to 0 here, so callers get the first file rather than
		// an index exception.
		if (mCurrentReadPos < 0 || mCurrentReadPos >= mReadList.size())
			mCurrentReadPos = 0;		
		return mReadList.get(mCurrentReadPos).file;	
	}
	
	public File getNext() 
	{
		// At the end, the position stays on the last item and null is returned: with size 3 and
		// pos 2, pos becomes 3, is clamped back to 2, and the method returns null.
		mCurrentReadPos++;
		if ( mCurrentReadPos < mReadList.size() ) 
		 	return getCurrent();
		else {
			mCurrentReadPos = mReadList.size() - 1;
			return null;
		}
	}
	
	public File getNextRandom() 
	{
		// Fill shuffle bag if it needs a refill
		if (_sb == null || _sb.size() != mReadList.size()) {
			if (mReadList.size() == 0) {
				_sb = null;
				return null;
			}
	    	// The bag is filled with every index 0..size-1, and next() draws from it.
	    	_sb = new IntShuffleBag(mReadList.size());
	    	for (int i = 0; i < mReadList.size(); ++i)
	    		_sb.add(i);
		}
		
    	mCurrentReadPos = _sb.next();
		return getCurrent();
	}

	public File getPrevious() {
		// Before the start, the method returns null and the position is pinned at 0 when the list
		// is not empty.
		mCurrentReadPos--;
		if ( mCurrentReadPos >= 0 && mReadList.size() > mCurrentReadPos) 
		 	return getCurrent();
		else {
			if (mCurrentReadPos < 0 && mReadList.size() > 0)
				mCurrentReadPos = 0;
			return null;
		}
	}

	public ReadListItem getItem(final int pos) {
		return mReadList.get(pos);
	}

	public void remove(final File f, final boolean delete) {
		// A file that is not on the list gives pos -1, which remove ignores; the modify time is
		// still stamped.
		final int pos = findFile(f);
		remove(pos, delete);
		mModifyTime = System.currentTimeMillis();
	}

	public int getSize() {
		return mReadList.size();
	}

    /**
     * Keeps the position on the same item: removing an earlier item shifts it down by one. With
     * size 5 and pos 3, removing index 1 gives pos 2. Removing the last item while it is current
     * moves pos to the new last item, and an emptied list leaves pos at -1.
     */
    public void remove(int pos, boolean deleteFile) {
        if (pos >= 0 && pos < mReadList.size()) {
            if (deleteFile)
	            mReadList.get(pos).file.delete();
	        mReadList.remove(pos);
            if (pos < mCurrentReadPos)
                mCurrentReadPos--;
            if (mCurrentReadPos >= mReadList.size())
                mCurrentReadPos = mReadList.size() - 1;
        }
	    mModifyTime = System.currentTimeMillis();
    }
	
	/**
	 * Swaps pos with pos-1 and moves the read position along if it was on either of the two.
	 * Returns the new index, or -1 when pos is 0 or out of range.
	 */
	public int moveUp(int pos) {
		if (pos <= 0 || pos >= mReadList.size())
			return -1;
		final ReadListItem rli = mReadList.get(pos);
		if (mCurrentReadPos == pos)
			mCurrentReadPos--;
		else if (mCurrentReadPos == pos-1) 
			mCurrentReadPos++;
		mReadList.remove(pos);
		mReadList.add(pos-1, rli);
		mModifyTime = System.currentTimeMillis();
		return pos - 1;
	}

	/**
	 * Mirror of moveUp; the last item cannot move down, so it returns -1.
	 */
	public int moveDown(int pos) {
		if (pos < 0 || pos >= mReadList.size()-1)
			return -1;
		final ReadListItem rli = mReadList.get(pos);
		if (mCurrentReadPos == pos)
			mCurrentReadPos++;
		else if (mCurrentReadPos == pos+1) 
			mCurrentReadPos--;
		mReadList.remove(pos);
		mReadList.add(pos+1, rli);
		mModifyTime = System.currentTimeMillis();
		return pos + 1;
	}

	/**
	 * Drops null entries and files that are missing or unreadable. i-- re-checks the index that
	 * now holds the next item. The read position is not adjusted.
	 */
	public void cleanList() {
		for (int i=0; i < mReadList.size(); ++i) {
			final ReadListItem rli = mReadList.get(i);
			if (rli == null) {
				mReadList.remove(i--);
				continue;
			}
			final File f = rli.file;
			if(!f.exists() || !f.canRead()) {
				mReadList.remove(i--);
			}
		}
		mModifyTime = System.currentTimeMillis();
	}

    /**
     * modTime and mSize are captured when the item is built and feed RliComparator, so later
     * changes to the file are not reflected.
     */
    public static class ReadListItem {
        public File file;
        public String title;
        long modTime, mSize;

		public ReadListItem(File f, String title) {
			this.file = f;
		    this.title = title;
		    modTime = f.lastModified();
			mSize = f.length();
		}

		/**
		 * Without a stored title, the file name is used with ".avar", ".html" or ".epub" (5
		 * characters) or ".htm" (4 characters) cut off.
		 */
		public String getTitle() {
			if (title != null)
				return title;
			String t = file.getName();
			if (t.endsWith(".avar") || t.endsWith(".html") || t.endsWith(".epub")) {
				t = t.substring(0, t.length()-5);
			} else if (t.endsWith(".htm")) {
                t = t.substring(0, t.length()-4);
            }
			return t;
    }
    }

    /**
     * Writes the header and then one line per item to "<list>.new". The old list file is replaced
     * only after the stream is closed, so a failed write deletes only the temp file. The saved
     * file is then registered in ArticleStates under its path, with its xxHash and modification
     * time and this device as origin. Returns false on any exception.
     */
    public boolean save() {
	    File listFile = null;
	    File confFile = new File(ArticleStates.getInstance().getDefaultPath() + ".config");
		if (!confFile.isDirectory()) {
			confFile.mkdirs();
		}
	    OutputStream os = null;
	    File tmpListFile = new File(getListFullPath() + ".new");
	    try {
	        // A stale position past the end is saved as 0.
	        if (mCurrentReadPos >= mReadList.size())
	            mCurrentReadPos = 0;
	        os = new FileOutputStream(tmpListFile);
	        String buf = mCurrentReadPos + "\t" + mModifyTime + "\n";
	        os.write(buf.getBytes());
	        for (int i = 0; i < mReadList.size(); ++i) {
                ReadListItem rli = mReadList.get(i);
				String absPath = rli.file.getAbsolutePath();
                // With default path "/root/", the file "/root/a/b.html" is stored as "a/b.html".
                if (absPath.startsWith(ArticleStates.getInstance().getDefaultPath())) { // local storage
					int pi = ArticleStates.getInstance().getDefaultPath().length();
	                absPath = absPath.substring(pi);
                } else { // file is an external storage
					absPath = SyncSupport.DEV_EXT_SYNC_PATH + absPath; // = '.sExt/' + deviceID
				}
                // A null title produces a path-only line, which open reads back with a null title.
                if (rli.title == null)
                    buf = absPath + "\n";
                else
                    buf = absPath + "\t" + rli.title + "\n";
				os.write(buf.getBytes());
            }
	        os.flush();
	        os.close();
	        listFile = new File(getListFullPath());
	        listFile.delete();
	        tmpListFile.renameTo(listFile);

            Lt.d("Saved list file: ", getListFullPath());
            ArticleStates as = ArticleStates.getInstance();
            ArticleStates.StateItem stateItem = as.get(getListFullPath());
            if (stateItem == null)
                stateItem = new ArticleStates.StateItem();
            stateItem.artOrigin = "DevId:" + SyncSupport.getDeviceId();
            stateItem.stateModTime = listFile.lastModified();
            stateItem.externalModTime = stateItem.stateModTime;
            stateItem.hash = CldWrapper.getFileXxHash(getListFullPath());
            stateItem.progress = ArticleStates.FILE_AVAR_CTRL;
            as.put(getListFullPath(), stateItem);

        } catch(Exception e) {
	        Lt.df("Error saving list file: " + e);
	        e.printStackTrace();
	        if (os != null) {
	        	try { os.close(); }
	            catch(Exception e2) {}
	        }
	        tmpListFile.delete();
	        return false;
	    }
	    mReadSaveTime = System.currentTimeMillis();

	    return true;
    }

    public boolean open() {
        return open(null);
    }
	
	/**
	 * With a null extFile, the list is cleared and reloaded from its own file, and the position is
	 * reset. With an extFile, the entries are appended to the current list and duplicates are
	 * skipped. A missing file returns true and leaves the list as it is.
	 */
	public boolean open(File extFile) {

		BufferedReader is = null;
	    try {
	        String artRootPath = ArticleStates.getDefaultPath();
	        if (mReadList == null)
	            mReadList = new ArrayList<>();
	        if (extFile == null) // if null, we must clear our list
	        	mReadList.clear();
	        File rlFile = extFile != null ? extFile : new File(getListFullPath());
	        if (!rlFile.exists())
	        	return true;
	        FileInputStream fis = new FileInputStream(rlFile);
	        is = new BufferedReader(new InputStreamReader(fis));

	        if (extFile == null) {
	            mReadList = new ArrayList<>();
                mCurrentReadPos = 0;
	        }
	        int lineNum = 0;
            long rlModTime = 0L; // read-list mod time to be set to what was in read-list
	        while(true) {
	            String line = is.readLine();
	            if (line == null)
	                break;
	            line = line.trim();
	            if ("".equals(line))
	                continue;

	            String kv[] = splitPattern.split(line);
	            // The first non-empty line is the header. It is applied only when the list is
	            // still empty, so a merge keeps the current position and modify time.
	            if (lineNum++ == 0) {
		            if (mReadList.size() != 0)
			            continue;
		            mCurrentReadPos = AndyUtil.parseInt(kv[0]);
                    if (kv.length > 1)
                        rlModTime = AndyUtil.parseLong(kv[1]);
                    continue;
                }
	            String path = kv[0];
	            // Reverses save's encoding: the device sync prefix is stripped back to the
	            // absolute path, and relative paths get the root prepended.
	            if (path.startsWith(SyncSupport.DEV_EXT_SYNC_PATH)) {
					path = path.substring(SyncSupport.DEV_EXT_SYNC_PATH.length());
	            } else if (!path.startsWith("/")) {
                    path = artRootPath + path;
                }
                String title = (kv.length > 1)? kv[1] : null;
	            File f = new File(path);
                // skip files that are missing, unreadable or already on the list
                if (!f.exists() || !f.canRead() || findFile(f) >= 0) {
                    // move read pos to be over by one if we have deleted item before read pos
                    if (mCurrentReadPos > mReadList.size()) {
                        mCurrentReadPos--;
                    }
                } else {
                    mReadList.add(new ReadListItem(f, title));
                }
	        }
	        // A header position beyond the loaded items falls back to 0.
	        if (mCurrentReadPos >= mReadList.size())
	            mCurrentReadPos = 0;
            if (rlModTime > 0) // if we found in list file, - assign otherwise keep current
	            mModifyTime = rlModTime;

		    mReadSaveTime = System.currentTimeMillis();
	    } catch(Exception e) {
		    Lt.df("Error reading list file: " + e);
            return false;
	    } finally {
		    if (is != null) {
				try { is.close(); }
	            catch(Exception e2) {}
		    }
	    }
	    return true;
    }

	public void setListName(String name) {
		if (name != null)
			mListName = name;
	}
	
	/**
	 * Lazily reads the name from the CURR_LIST_PREF preference, defaulting to "Default", and
	 * caches it.
	 */
	public String getListName() {
		if (mListName == null) {
	        final SharedPreferences settings = AndyUtil.getPrefs();
	    	mListName = settings.getString(CURR_LIST_PREF, "Default");
		}
		return mListName;
	}

	private String getListFullPath() {
		// For the name "Default" and ARTICLES, this gives "<default path>.config/Default.rlst".
		return ArticleStates.getInstance().getDefaultPath() + ".config/" + getListName() + extensions[mListKind.ordinal()];
    }

    public long getModifyTime() { return mModifyTime; }

    public long getReadSaveTime() {
        return mReadSaveTime;
    }

    public void setModifyTime(long modifytime) { mModifyTime = modifytime; }

	/**
	 * Removes items whose ArticleStates entry, looked up by absolute path, has progress 100. The
	 * list is saved only if at least one item was removed.
	 */
	public int removeFinished() {
		int rmCount = 0;
		Iterator<ReadListItem> it = mReadList.iterator();
		while (it.hasNext()) {
			ReadListItem rli = it.next();
			ArticleStates.StateItem si = ArticleStates.getInstance().get(rli.file.getAbsolutePath());
			if (si != null && si.getProgress() == 100) {
				it.remove();
				rmCount++;
			}
		}
		if (rmCount > 0)
			save();
		return rmCount;
	}

	public static class RliComparator implements Comparator<ReadListItem> {
		private AvarSupport.SortOrder mOrder;
		private boolean mAscending;

		/**
		 * Reads the sort order and direction from preferences once; a stored name that is not a
		 * SortOrder falls back to title order.
		 */
		RliComparator() {
			final SharedPreferences sfs = AndyUtil.getPrefs();
			try {
				mOrder = AvarSupport.SortOrder.valueOf(sfs.getString(AvarSupport.FP_SORT_ORDER, AvarSupport.SortOrder.SO_TITLE.name()));
			} catch (Exception e) {
				mOrder = AvarSupport.SortOrder.SO_TITLE;
			}
			mAscending = sfs.getBoolean(AvarSupport.FP_SORT_ASC, true);
		}

		@Override
		public int compare(ReadListItem rli1, ReadListItem rli2) {
			int rez = 0;
			switch (mOrder) {
				case SO_TITLE:
					rez = rli1.getTitle().toLowerCase().compareTo(rli2.getTitle().toLowerCase());
					break;

				case SO_DATE:
					if (rli1.modTime < rli2.modTime)
						rez = -1;
					else if (rli1.modTime > rli2.modTime)
						rez = 1;
					break;

				case SO_SIZE:
					if (rli1.mSize < rli2.mSize)
						rez = -1;
					else if (rli1.mSize > rli2.mSize)
						rez = 1;
					break;

				case SO_PATH:
					rez = rli1.file.getAbsolutePath().toLowerCase().compareTo(rli2.file.getAbsolutePath().toLowerCase());
					break;
				default:
					// An unhandled order treats every pair as equal, whatever the direction.
					return 0;
			}

			return mAscending? rez : -rez;
		}
	}

	public void sortList() {
		// Remembers the current item by identity and finds its new index after sorting, so the
		// read position follows the item. The list is then stamped and saved.
		ReadListItem rli = null;
		if (mCurrentReadPos > -1 && mCurrentReadPos < mReadList.size()) {
			rli = mReadList.get(mCurrentReadPos);
		}
		Collections.sort(mReadList, new RliComparator());
		if (rli != null) {
			mCurrentReadPos = mReadList.indexOf(rli);
		}
		mModifyTime = System.currentTimeMillis();
		save();
	}
}
