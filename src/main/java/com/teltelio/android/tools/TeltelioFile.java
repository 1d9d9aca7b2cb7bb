/*
 * Lays out a folder tree under TeltelioConfig.PATH_GOU, fills it from the app assets, and tests
 * whether the map and resource files are in place. The create methods build the target folders
 * with mkdirs. The copy methods then write into them: copyGouSubFile puts files into the four
 * folders that createGouSubDir makes, and copyGouSubFileNeedMap writes into folders from
 * createGouSubDirNeedMap. The three is- methods read the file system but never create anything,
 * and return true only when their required paths are present.
 */
package com.teltelio.android.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.DisplayMetrics;

import com.teltelio.android.map.R;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and checks the directory tree under TeltelioConfig.PATH_GOU and fills it from the app
 * assets; the create methods are meant to run before the matching copy methods.
 */
public class TeltelioFile {
	/**
	 * 功能描述: teltelio 文件夹下,创建res子目录
	 * @param context
	 * @retutn void
	 */
	public static void createGouSubDir(Context context){
		// Each of these four folders matches an asset folder that copyGouSubFile later copies
		// into, and isResFile checks the same four paths.
		List<String> fileList = new ArrayList<String>();
		fileList.add(TeltelioConfig.PATH_GOU + "/cfg2");
		fileList.add(TeltelioConfig.PATH_GOU + "/Language");
		fileList.add(TeltelioConfig.PATH_GOU + "/veh");
		fileList.add(TeltelioConfig.PATH_GOU + "/skin");
		
		for (String path : fileList) {
			File file = new File(path);
			// mkdirs also creates any missing parents, PATH_GOU included; its boolean result is
			// not checked, so a folder that cannot be made only shows up later, for example as
			// isResFile returning false.
			if (!file.isDirectory()) {
				file.mkdirs();
			}
		}
	}
	
	/**
	 * 功能描述: teltelio 文件夹下,创建必要的地图子目录
	 * @param context
	 * @retutn void
	 */
	public static void createGouSubDirNeedMap(Context context){
		// Track and waypoint folders each get an import and an export copy; the first mkdirs under
		// import or export also makes that shared parent.
		File ft = new File(
				TeltelioConfig.PATH_GOU + "/import" + "/Track");
		if (!ft.isDirectory())
			ft.mkdirs();
		
		ft = new File(
				TeltelioConfig.PATH_GOU + "/export" + "/Track");
		if (!ft.isDirectory())
			ft.mkdirs();
		
		ft = new File(
				TeltelioConfig.PATH_GOU + "/import" + "/Waypoint");
		if (!ft.isDirectory())
			ft.mkdirs();
		
		ft = new File(
				TeltelioConfig.PATH_GOU + "/export" + "/Waypoint");
		if (!ft.isDirectory())
			ft.mkdirs();

		ft = new File(TeltelioConfig.PATH_GOU + "/topicmaps");
		if (!ft.isDirectory())
			ft.mkdirs();
		
		// These two folder names come from string resources, so they can differ by locale;
		// copyGouSubFileNeedMap builds its destinations from the same strings, so both must
		// resolve to the same text.
		ft = new File(TeltelioConfig.PATH_GOU + File.separator + context.getString(R.string.rpi_yihai_car));
		if (!ft.isDirectory()) {
			ft.mkdirs();
		}
		
		ft = new File(TeltelioConfig.PATH_GOU + File.separator + context.getString(R.string.picture_from_share));
		if (!ft.isDirectory()) {
			ft.mkdirs();
		}
		
		ft = new File(TeltelioConfig.PATH_GOU + File.separator + "/terrain");
		if (!ft.isDirectory()) {
			ft.mkdirs();
		}
	}

	/**
	 * 功能描述: teltelio 文件夹下,复制资源文件
	 * @param context
	 * @param asset
	 * @retutn void
	 */
	public static void copyGouSubFile(Context context, AssetManager asset, 
			boolean bThdSleep){
		
		DisplayMetrics dm = new DisplayMetrics();  
		dm = context.getResources().getDisplayMetrics();  
		String mapCfgPath = TeltelioConfig.PATH_GOU + "/map" + "/mapcfg.dat";
		// The config goes into the map folder when TeltelioConfig reports a nation map, otherwise
		// into basemap.
		if (!TeltelioConfig.getInstance().isNationMap()) {
			mapCfgPath = TeltelioConfig.PATH_GOU + "/basemap" + "/mapcfg.dat";
		}
		
		// 根据不同分辨率复制资源文件
		if (dm.widthPixels <= 480 && dm.heightPixels <= 480) {
			// Both sides must be at most 480 for the small config, or at least 800 for the big
			// one; a 480x800 screen fails both tests and gets plain mapcfg.dat. Any existing file
			// is deleted first so the copy writes a fresh one.
			File fileCfg = new File(mapCfgPath);
			if (fileCfg.isFile()) {
				fileCfg.delete();
			}
			TeltelioTools.copyAssetFile(asset, 
					"/mapcfg_sml.dat".replace("/", ""), mapCfgPath);
		} else if(dm.widthPixels >= 800 && dm.heightPixels >= 800) {
			File fileCfg = new File(mapCfgPath);
			if (fileCfg.isFile()) {
				fileCfg.delete();
			}
			TeltelioTools.copyAssetFile(asset, 
					"/mapcfg_big.dat".replace("/", ""), mapCfgPath);
		} else {
			File fileCfg = new File(mapCfgPath);
			if (fileCfg.isFile()) {
				fileCfg.delete();
			}
			TeltelioTools.copyAssetFile(asset, 
					"/mapcfg.dat".replace("/", ""), mapCfgPath);
		}
		
		// The ini files are copied to the PATH_GOU root; when bThdSleep is true the thread pauses
		// 80 ms after each file.
		List<String> fileList = new ArrayList<String>();
		fileList.clear();
		fileList.add("/CfgDefault.ini");
		fileList.add("/Default.ini");
		fileList.add("/Sys.ini");
		for (String path : fileList) {
			TeltelioTools.copyAssetFile(asset, "", 
			    path.replace("/", ""), TeltelioConfig.PATH_GOU);
			if (bThdSleep) {
				ThreadSleep(80);
			}
		}
		
		// Copies Resource.irf and jhwrdic.dat, plus the three ini files, into the PATH_GOU root
		// with the same 80 ms pauses.
		fileList.clear();
		fileList.add("/Resource.irf");
		fileList.add("/jhwrdic.dat");
		fileList.add("/CfgDefault.ini");
		fileList.add("/Default.ini");
		fileList.add("/Sys.ini");
		for (String path : fileList) {
			TeltelioTools.copyAssetFile(asset, "", 
				    path.replace("/", ""), TeltelioConfig.PATH_GOU);
			if (bThdSleep) {
				ThreadSleep(80);
			}
		}
		
		fileList.clear();
		fileList.add("/Language");
		fileList.add("/cfg2");
		fileList.add("/veh");
		fileList.add("/skin");
		for (String path : fileList) {
			// An IOException while listing or copying ends the work on that folder without any
			// report, and the loop moves on to the next folder.
			try {
				// Asset paths are relative, so the slash is stripped for asset.list, while the
				// slashed form builds the destination under PATH_GOU.
				String assetPath = path.replace("/", "");
				String[] files = asset.list(assetPath);
				for (String filename : files) {
					// A name counts as a file when a dot appears after its first character, such
					// as day.ini; a name like night is taken as a folder and its entries are
					// copied one level deep, with no recursion below that.
					if (filename.indexOf(".", 1) != -1) {	//file
						TeltelioTools.copyAssetFile(asset, assetPath, 
							    filename, TeltelioConfig.PATH_GOU + path);
					} else { //folder
						String assetSubPath = assetPath + "/" + filename;
						String subDestPath = TeltelioConfig.PATH_GOU + path + "/" + filename;
						String[] subFiles = asset.list(assetSubPath);
						File ft = new File(subDestPath);
						if (!ft.isDirectory()) {
							ft.mkdirs();
						}
						for (String subFileName : subFiles) {
							TeltelioTools.copyAssetFile(asset, assetSubPath, 
								    subFileName, subDestPath);
						}
					}
					if (bThdSleep) {
						ThreadSleep(50);
					}
				}
			} catch (IOException e) {
			}
			// With bThdSleep, each asset entry adds a 50 ms pause and each finished folder adds 80
			// ms more.
			if (bThdSleep) {
				ThreadSleep(80);
			}
		}
		
		//拷贝版本信息
		String srcPath = "sw.ver";
		// The version file is copied last, to the PATH_GOU root.
		String desFile = TeltelioConfig.PATH_GOU + File.separator + "sw.ver";
		TeltelioTools.copyAssetFile(asset, srcPath, desFile);
	}
	
	/**
	 * 功能描述: teltelio 文件夹下,复制资源文件: 除大陆地图库以外的其他地图附加文件
	 * @param context
	 * @param asset
	 * @retutn void
	 */
	public static void copyGouSubFileNeedMap(Context context, AssetManager asset){
		// Sources are asset paths without a leading slash. The two rpi files are renamed after
		// string resources and land in folders that createGouSubDirNeedMap creates.
		String srcPath = "/zhazha.JPG";
		String desFile = TeltelioConfig.PATH_GOU + File.separator + context.getString(R.string.picture_from_share) + "/zhazha.JPG";
		TeltelioTools.copyAssetFile(asset, srcPath.replace("/", ""), desFile);
		
		srcPath = "/topicmaps".replace("/", "") + "/yunnan.rpi";
		desFile = TeltelioConfig.PATH_GOU + "/topicmaps" + 
				File.separator + context.getString(R.string.rpi_yunnan) + ".rpi";
		TeltelioTools.copyAssetFile(asset, srcPath, desFile);
		
		srcPath = "/topicmaps".replace("/", "") + "/yihaizhuche.rpi";
		desFile = TeltelioConfig.PATH_GOU + File.separator + context.getString(R.string.rpi_yihai_car) +
				File.separator + context.getString(R.string.rpi_yihai_car) + ".rpi";
		TeltelioTools.copyAssetFile(asset, srcPath, desFile);
	}
	
	/**
	 * 功能描述: 大陆地图文件是否存在
	 * @return boolean 存在: true
	 */
	public static boolean isNationMap(){
		// Starts true and is cleared by the first failed check. The result is true only if both
		// folders exist, map lists more than five entries and data.a11 is a regular file; six
		// entries pass, five do not.
		boolean bMapFile = true;
		List<String> filePath = new ArrayList<String>();
		filePath.add(TeltelioConfig.PATH_GOU);
		filePath.add(TeltelioConfig.PATH_GOU + "/map");
		for (String path : filePath) {
			File fmap = new File(path);
			if (!fmap.isDirectory()) {
				bMapFile = false;
				break;
			}
		}
		
		if (bMapFile) {
			String pA11 = TeltelioConfig.PATH_GOU + "/map" + "/data.a11";
			File fGou = new File(TeltelioConfig.PATH_GOU + "/map");
			File fA11 = new File(pA11);

		    // list() returns null when the folder cannot be read, so the null test must come
		    // before length is used.
		    if (!(fGou.list() != null && fGou.list().length > 5 && fA11.isFile())) {
		    	bMapFile = false;
		    }
		}
		
		return bMapFile;
	}
	
	/**
	 * 功能描述: 省级地图文件是否存在
	 * @return boolean 存在: true
	 */
	public static boolean isProvMap(Context context){
		// Entry 0 of map_eng_name names the base folder, which must exist and hold sw.ver; the
		// result turns true once any later entry also exists as a folder. A one-entry array skips
		// the loop and returns false, and an empty array makes the index 0 access throw.
		boolean bMapFile = false;
		String[] mEngLists = context.getResources().getStringArray(
				R.array.map_eng_name);
		File fbase = new File(TeltelioConfig.PATH_GOU
				+ File.separator + mEngLists[0]);
		File fswName = new File(TeltelioConfig.PATH_GOU
				+ File.separator + mEngLists[0]
				+ File.separator + "sw.ver");
		for (int i = 1, len = mEngLists.length; i < len; i++) {
			File fmap =  new File(TeltelioConfig.PATH_GOU
	    				+ File.separator + mEngLists[i]);
			if (fbase.isDirectory()
					&& fswName.isFile()
					&& fmap.isDirectory()) {
				bMapFile = true;
				break;
			}
		}
		return bMapFile;
	}
	
	
	/**
	 * 功能描述: res 文件是否存在
	 * @return boolean 存在: true
	 */
	public static boolean isResFile(Context context){
		// Each of the seven paths may be a folder or a file; the first one that is neither ends
		// the loop with false.
		boolean bResFile = true;
		List<String> filePath = new ArrayList<String>();
		filePath.add(TeltelioConfig.PATH_GOU + "/cfg2");
		filePath.add(TeltelioConfig.PATH_GOU + "/Language");
		filePath.add(TeltelioConfig.PATH_GOU + "/veh");
		filePath.add(TeltelioConfig.PATH_GOU + "/skin");
		filePath.add(TeltelioConfig.PATH_GOU + "/CfgDefault.ini");
		filePath.add(TeltelioConfig.PATH_GOU + "/Default.ini");
		filePath.add(TeltelioConfig.PATH_GOU + "/Sys.ini");
		for (String path : filePath) {
			File fres = new File(path);
			if (!fres.isDirectory() && !fres.isFile()) {
				bResFile = false;
				break;
			}
		}
		
		return bResFile;
	}
	
	/**
	 * An interrupt only prints the stack trace and cuts the pause short.
	 */
	private static void ThreadSleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
