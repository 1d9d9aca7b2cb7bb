package com.teltelio.android.provider;

import com.teltelio.android.provider.MapDownStroe.MapBase;
import com.teltelio.android.provider.MapDownStroe.MapColumns;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.settings.configs.TeltelioConfig;

import java.io.File;

/**
 * Keeps the name, size and status of downloaded map and update files (MapDBManager) in one
 * SQLite file under TeltelioConfig.PATH_GOU, next to the files it describes.
 */
public class MapDownContentProvider extends OneTableProvider {
	private static final String DATABASE_NAME = "mapdown.db";

	private static final String CREATE_TABLE_MAP = "CREATE TABLE IF NOT EXISTS " + MapBase.MAP_TABLE + " ("
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "type INTEGER, "
		+ "name TEXT, "
		+ "size INTEGER, "
		+ "status INTEGER" + ");";

	public MapDownContentProvider() {
		super(MapDownStroe.AUTHORITY, MapBase.PATH_MAP, MapBase.PATH_MAP_IDX, MapBase.MAP_TABLE,
				CREATE_TABLE_MAP, MapColumns.CONTENT_URI, MapColumns.CONTENT_TYPE);
	}

	@Override
	public boolean onCreate() {
		TeltelioConfig.initPreferences(getContext());
		return super.onCreate();
	}

	@Override
	protected String databaseFile() {
		TeltelioTools.saveSdPath(true);
		//确保文件夹存在
		File pathGouFile = new File(TeltelioConfig.PATH_GOU);
		if (!pathGouFile.isDirectory())
			pathGouFile.mkdirs();
		return TeltelioConfig.PATH_GOU + "/" + DATABASE_NAME;
	}
}
