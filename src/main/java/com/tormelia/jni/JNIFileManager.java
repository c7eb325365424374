package com.tormelia.jni;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.tormelia.game.GameActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Resolves game file paths to either writable app storage or APK assets, and manages the folder of
 * extracted assets.
 */
public class JNIFileManager {
	private static JNIFileManager _instance = null;
	private AssetManager _assets = null;

	/**
	 * Filled from list(""), so it holds only top-level asset names; nested asset paths never match
	 * it.
	 */
	private HashSet<String> _assetFiles;
	private File _extractedAssetsPath;

	protected JNIFileManager()
	{
		_assetFiles = new HashSet<String>();
		_extractedAssetsPath = null;

		try
		{
			// get access to our assets manager.
			_assets = GameActivity.getInstance().getAssets();
			
			// first, load up a list of what files we already have in the APK
			String [] filelist = _assets.list("");
			for(String file : filelist)
				_assetFiles.add(file);

			// See if there's a Version.ini in the assets. If so, we'll use the
			// changelist in it to name the folder of extracted assets in the files dir.
			String changelist = "";
			boolean changelistValid = false;
			try (InputStream versionStream = _assets.open("Version.ini", AssetManager.ACCESS_BUFFER))
			{
				byte[] changelistBytes = new byte[512];
				// Only the first read call is used, at most 512 bytes, and the digits must come
				// first. Example: "4812\r\n" gives changelist "4812" and folder "assets_4812".
				int read = versionStream.read(changelistBytes);

				if (read > 0)
				{
					// cut the bytes off at the first non-digit, which
					// should give you just the digits, which is the current changelist.
					for (int i=0; i<read; i++)
					{
						if (changelistBytes[i] < '0' || changelistBytes[i] > '9')
						{
							changelistBytes[i] = 0;
							// If the first byte is not a digit, the changelist is "" but still
							// counts as valid, so the folder "assets_" is kept and used.
							read = i;
							break;
						}
					}
					// If every byte read is a digit, the whole read is used.
					changelist = new String(changelistBytes, 0, read);
					changelistValid = true;
				}
			}
			catch(Exception e)
			{
				// no usable Version.ini - the changelist stays empty
			}
			
			// Get the list of existing assets packs we've already extracted to the files dir
			File [] assetsDir = GameActivity.getInstance().getFilesDir().listFiles(new FilenameFilter(){
				public boolean accept(File parent, String name) {
				    return name.startsWith("assets_");
				}
			});
			
			// Delete all but the specific asset pack we want to use in case there are old ones there.
			String validAssetPath = changelistValid ? ("assets_" + changelist) : "";
			// Without a valid changelist, validAssetPath is "", which matches no folder, so every
			// assets_ folder is deleted.
			for (File f : assetsDir)
			{
				if (!f.getName().equals(validAssetPath))
					deepDelete(f);
			}

			// now get or create the folder we believe our extracted assets should be in,
			// whether they are currently extracted or not.
			_extractedAssetsPath = new File(GameActivity.getInstance().getFilesDir(), "assets_" + changelist);
			// mkdir leaves an existing folder untouched, so assets extracted for the same
			// changelist survive restarts.
			_extractedAssetsPath.mkdir();
		}
		catch(IOException e)
		{
			// leave it null then
		}
	}

	public static JNIFileManager getInstance() {
		if (_instance == null)
		{
			  _instance = new JNIFileManager();
		}
		return _instance;
	}

	public long getAvailableBytesInSDCard() {

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

		long retVal = stat.getAvailableBytes();
		return retVal;
	}

	/**
	 * An empty rootPath is not given a slash and yields an empty array. Without bReturnFullPath,
	 * entries from subfolders are bare names: "maps/a/b.txt" is listed as "b.txt".
	 */
	public String [] getFileList(String rootPath, boolean bdiveIntoSubFolders,
			boolean bReturnFullPath, boolean bReturnSubFolders) {
		String [] retVal = null;

		//make sure path ends in a '/'
		String root = rootPath;
		if(!root.isEmpty() && !root.endsWith("/"))
			root = root.concat("/");
		//load the starting path as a new file object
		File baseDir = new File(root);
		//make sure the path is valid
		if(baseDir.exists() && baseDir.isDirectory())
		{
			ArrayList<String> fileNames = new ArrayList<String>();
			File [] files = baseDir.listFiles();

			for(File file : files) {
				//folders are only listed if sub folders are requested
				if(!file.isDirectory() || bReturnSubFolders) {
					String path = "";
					if(bReturnFullPath)
						path = path.concat(root);

					path = path.concat(file.getName());
					fileNames.add(path);
				}
				//if we're iterating sub folders and the current entry is a folder,
				//combine its sub contents with ours and add them to our list
				if(bdiveIntoSubFolders && file.isDirectory()) {
					fileNames.addAll(Arrays.asList(getFileList(root + file.getName(), bdiveIntoSubFolders, bReturnFullPath, bReturnSubFolders)));
				}
			}

			String[] formatArr = new String[fileNames.size()];
			retVal = fileNames.toArray(formatArr);
		}
		if(retVal == null)
			retVal = new String[0];
		return retVal;
	}

	/**
	 * Returns -1 when rootPath is not an existing directory. Files are always counted; folders are
	 * counted only if bReturnSubFolders is set.
	 */
	public long getFileCount(String rootPath, boolean bdiveIntoSubFolders,
		boolean bReturnSubFolders) {
		long retVal = -1;

		//make sure path ends in a '/'
		String root = rootPath;
		if(!root.isEmpty() && !root.endsWith("/"))
			root = root.concat("/");
		//load the starting path as a new file object
		File baseDir = new File(root);
		//make sure the path is valid
		if(baseDir.exists() && baseDir.isDirectory())
		{
			retVal = 0;
			File [] files = baseDir.listFiles();

			for(File file : files) {
				boolean addFile = true;
				//if we're dealing with a folder and were not returning sub folders
				if(file.isDirectory() && !bReturnSubFolders)
					addFile = false;
				if(addFile)
					retVal++;
				//the next block of code is done if we're iterating sub folders, if not just ignore
				//it and move on
				if(!bdiveIntoSubFolders)
					continue;
				//if current entry is a folder
				if(file.isDirectory()) {
					//add the count of its sub contents to ours
					retVal += getFileCount(file.getPath(), bdiveIntoSubFolders, bReturnSubFolders);
				}
			}

		}

		return retVal;
	}
	
	/**
	 * Children go first because File.delete fails on a non-empty directory.
	 */
	private void deepDelete(File f)
	{
		if (!f.exists())
			return;
		if (f.isDirectory()) 
		{
	        for (File c : f.listFiles())
	            deepDelete(c);
	    }
	    f.delete();
	}


	public InputStream getAssetInputStream(String filename) {

		InputStream retStream = null;
		try {
			retStream = _assets.open(filename, AssetManager.ACCESS_BUFFER);
		} catch (IOException e) {
			//return null
		}

		return retStream;
	}

	/**
	 * Absolute paths are used as given; relative ones resolve under the app's files dir.
	 */
	public static File getWritableFile(String path) {
		File file;
		if (path.startsWith("/"))
			file = new File(path);
		else
			file = new File(GameActivity.getInstance().getFilesDir(), path);
		
		return file;
	}
	
	public int deleteFile(String inFilename)
	{
		int retVal = -1;
		File file = getWritableFile(inFilename);
		// A missing file also gives -1.
		if(file.exists() && file.delete())
			retVal = 0;
		return retVal;
	}

	public int deleteFolder(String inFolderName)
	{
		int retVal = -1;
		File dir = getWritableFile(inFolderName);
		// Delete each file in the directory
		if(deleteDir(dir))
			retVal = 0;

		return retVal;
	}

	/**
	 * Stops at the first child that fails, leaving the rest in place. A path that does not exist
	 * returns false.
	 */
	public static boolean deleteDir(File dir) 
	{
		if (dir.isDirectory()) 
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) 
				{
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	public boolean renameFile(String inFilename, String newFilename)
	{
		boolean retVal = false;
		File oldFile = getWritableFile(inFilename);
		File newFile = getWritableFile(newFilename);
		retVal = oldFile.renameTo(newFile);
		return retVal;
	}


	///returns the path to the file if the file exists, or returns
	///an empty string if it doesn't
	public String getFilePath(String inFilename) {

		File file = getWritableFile(inFilename);

		if(file.exists())
			inFilename = file.getAbsolutePath();
		else if(!_assetFiles.contains(inFilename))
			inFilename = "";

		return inFilename;
	}

	/**
	 * The cache dir may be cleared by the system, so these images must be recreatable.
	 */
	private File getPostProcessedImageFolder()
	{
		return GameActivity.getInstance().getCacheDir();
	}

	public boolean createInternalFolder(String inDirectoryName) {
		boolean retVal = false;
		File file = new File(getPostProcessedImageFolder(), inDirectoryName);
		retVal = file.mkdirs();

		return retVal;
	}

	public String getPostProcessedImageFolderPath(
			String inDirectoryName) {
		return (new File (getPostProcessedImageFolder(), inDirectoryName)).getAbsolutePath();
	}

	public String getPostProcessedImageFolderFilePath(String inFilename, String inSubFolderName) {
		return getPostProcessedImageFolderPath(inSubFolderName) + "/" + inFilename;
	}

	/**
	 * Returns null, not an empty array, when the folder is absent.
	 */
	public String[] getPostProcessedImageSubfolderNames() {
		String[] retVal = null;

		File dir = getPostProcessedImageFolder();
		if(dir.exists() && dir.isDirectory())
			retVal = dir.list();	

		return retVal;
	}
	
	
	public String getDownloadPath()
	{
		File retVal = new File(GameActivity.getInstance().getFilesDir(), "Downloads");
		if(!retVal.exists())
			retVal.mkdir();
		
		// The trailing slash lets callers append a file name directly.
		return retVal.getAbsolutePath() + "/";
	}

	//permission flags
	private static final int FilePermissions_Read   = 1 << 0; //1
	private static final int FilePermissions_Write  = 1 << 1; //2
	private static final int FilePermissions_Append = 1 << 2; //4

	public JNIFileHandle open(String inFilePath, int inFilePermissions)
	{
		JNIFileHandle retVal = null;

		boolean readFlag = false;
		boolean writeFlag = false;
		boolean appendFlag = false;

		//use bitwise ops so we can determine what was passed in from java
		//and assign to appropriate flag
		readFlag   = (inFilePermissions & FilePermissions_Read)   == FilePermissions_Read;
		writeFlag  = (inFilePermissions & FilePermissions_Write)  == FilePermissions_Write;
		appendFlag = (inFilePermissions & FilePermissions_Append) == FilePermissions_Append;

		// Write or append wins over read, so flags 3 opens the writable file.
		if(writeFlag || appendFlag) { //write/append - always use the writable file, created if needed
			File file = getWritableFile(inFilePath);
			retVal = new JNISDCardFileHandle(file,true,appendFlag);
		} 
		else if(readFlag) {
			//look first in writable storage then in assets

			File file = getWritableFile(inFilePath);
			if(file.exists())
				retVal = new JNISDCardFileHandle(file,false, false);
			else if (_assetFiles.contains(inFilePath))
			{
				retVal = new JNIPackedFileHandle(this, _extractedAssetsPath, inFilePath);
				retVal.setFilename(inFilePath);
			}
		}

		// The handle is opened before it is returned. Null comes back for flags 0, or for a
		// read-only path found in neither place.
		if(retVal != null)
			retVal.open();

		return retVal;
	}
}
