/*
 * Static path settings: a landlord folder at the external storage root, the updates folder name,
 * and a data path held as a mutable string.
 */
package cn.fensadex.download;

import android.os.Environment;

import java.io.File;

public class Paths
{
	public static String dataPath = "";
	public static final File landlordDir;
	public static String updatesDirName;
	
	static
	{
		landlordDir = new File(Environment.getExternalStorageDirectory(), "landlord");
		updatesDirName = "Updates";
	}
}
