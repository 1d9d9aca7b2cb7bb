package com.teltelio.android.httpresume;

interface IMapDownloadServiceCallback {
	void delNoMatchProv();
}
