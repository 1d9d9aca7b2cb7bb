package com.teltelio.android.httpresume;

import com.teltelio.android.httpresume.IMapDownloadServiceCallback;

interface IMapDownloadService {
	void registerCB(IMapDownloadServiceCallback cb);
	void unregisterCB(IMapDownloadServiceCallback cb);
	void startApkFile(String apkName);
	void startMap(int index, String name);
	void stopMap(String name);
	void stopAllMap();
	void startZip(int index, String name);
	void stopZip(String name);
	void stopAllZip();
	void deleteNoMatchMap();
	boolean deleteSingleMap(int position);
}
