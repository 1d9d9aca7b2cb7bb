/*
 * Replays a text file of NMEA sentences as if they came from a GPS receiver. A worker thread reads
 * one line every 200 ms and sends it to parserNEMA, which dispatches by sentence prefix. GGA
 * sentences store HDOP and altitude in fields. RMC sentences with valid status turn time,
 * position, speed, course and date into numbers and pass them, together with the stored HDOP and
 * altitude, to the service's setGPSData. An RMC therefore reports the values of the most recent
 * GGA read before it. GSA and GSV sentences are parsed field by field, but none of their values
 * are kept.
 */
package com.teltelio.android.test;

import android.os.Handler;
import android.os.Message;

import com.teltelio.android.map.NavigateMapService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class GpsReadDataThread implements Runnable {
    private static final long SLEEP_TIME = 200; // 200ms
    private static final int MSG_REFRESH = 3;

    private NavigateMapService mService = null;

    private String mFilePath = null;
    private BufferedReader mBReader = null;
    private double mAltitude = 0;
    private float mHdopInGGA = 0;
    private volatile boolean mIsStop = false;
    private volatile Thread mRunnable = null;
    private Object mLock = new Object();

    /**
     * Every message falls through to the default branch, so this handler takes no action beyond
     * the base class.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int msgId = msg.what;
            switch (msgId) {
            default:
                break;
            }
        }
    };

    public GpsReadDataThread(NavigateMapService service) {
        mService = service;
    }

    public void startWorker(String filePath) {
        // Stops a running replay first; the thread is stopped and the previous reader is closed
        // there.
        stopWorker();
        mFilePath = filePath;
        mIsStop = false;
        try {
            File file = new File(mFilePath);
            mBReader = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        if (mRunnable == null) {
            mRunnable = new Thread(this);
        }
        if (!mRunnable.isAlive()) {
            mRunnable.start();
        }
    }

    /**
     * Sets the stop flag and nulls the thread reference. The running loop compares itself with
     * that reference, so it exits on its next pass even while it is blocked in a timed wait.
     */
    public void stopWorker() {
        setNotifyAll();
        mIsStop = true;

        if (mRunnable != null) {
            if (mRunnable.isAlive()) {
                mRunnable.interrupt();
            }
            mRunnable = null;
        }
        if (mBReader != null) {
            try {
                mBReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mBReader = null;
        }
    }

    /**
     * 唤醒所有在锁上等待的线程，防止停止时线程仍处于等待状态
     */
    private void setNotifyAll() {
        try {
            synchronized (this.mLock) {
                this.mLock.notifyAll();
            }
        } catch (IllegalMonitorStateException e) {
        }
    }

    private void waitForTime(long sleepTime) {
        try {
            synchronized (this.mLock) {
                this.mLock.wait(sleepTime);
            }
        } catch (IllegalMonitorStateException e) {
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void run() {
        if (mService == null) {
            return;
        }
        if (mIsStop) {
            return;
        }

        // The reader is captured once. A later startWorker can replace mBReader, but this thread
        // keeps reading and finally closes only the reader it started with.
        BufferedReader reader = mBReader;
        if (reader == null) {
            return;
        }

        while (true) {
            // Leaves the loop when the thread is no longer the current worker. This lets a thread
            // from an earlier start end after a restart, even though mIsStop has been reset to
            // false.
            if (mIsStop || Thread.currentThread() != mRunnable) {
                break;
            }
            String line = "";
            try {
                line = reader.readLine();
                // End of file ends the replay. The reader is then closed below.
                if (line == null) {
                    break;
                }

                parserNEMA(line);

                // Pacing of 200 ms per line makes a recorded file play back at roughly the rate of
                // a live receiver's output.
                waitForTime(SLEEP_TIME);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only GSA, GSV, GGA and RMC are parsed. VTG, ZDA and any other prefixes are read and ignored.
     */
    public void parserNEMA(String szNEMA) {
        if (szNEMA == null) {
            return;
        }
        if (szNEMA.startsWith("$GPGSA")) {
            parserGPGSA(szNEMA);
        } else if (szNEMA.startsWith("$GPGSV")) {
            parserGPGSV(szNEMA);
        } else if (szNEMA.startsWith("$GPGGA")) {
            parserGPGGA(szNEMA);
        } else if (szNEMA.startsWith("$GPRMC")) {
            parserGPRMC(szNEMA);
        } else if (szNEMA.startsWith("$GPVTG")) {
        } else if (szNEMA.startsWith("$GPZDA")) {
        }
    }

    public void parserGPRMC(String str) {
        if (str == null) {
            return;
        }
        // After the prefix is removed, index 0 is UTC time. split drops trailing empty fields, so
        // a sentence ending in empty fields can count fewer than 9.
        String tmpString = str.substring("$GPRMC,".length());
        String[] arrTmp = tmpString.split(",");
        if (arrTmp.length < 9) {// 如果读取到的字符串不完整则返回
            return;
        }

        // The time field has the form hhmmss.sss. For example, 123519.50 gives nTime 123519 and
        // 500 ms. That yields hour 123519/10000 = 12, minute 1235%100 = 35 and second 19.
        double dTime = Double.parseDouble(arrTmp[0]);
        long nTime = (int) dTime;
        int wMilliseconds = (int) ((dTime - nTime) * 1000.0);
        int wHour = (int) (nTime / 10000); // 时
        int wMinute = (int) ((nTime / 100) % 100); // 分
        int wSecond = (int) (nTime % 100); // 秒

        // A seconds value above 59 is held at 59.999 so the value stays in a normal range.
        if (wSecond > 59) {
            wSecond = 59;
            wMilliseconds = 999;
        }
        // Only status A (valid fix) produces a position update. Any other status ends the method
        // without notifying the service.
        if (arrTmp[1].equals("A"))// 如果数据状态显示GPS有效
        {
            double latitude = Double.parseDouble(arrTmp[2]);
            double dbLat = GetCoor(latitude);
            if (arrTmp[3].equals("S")) {
                dbLat *= -1;
            }

            double longitude = Double.parseDouble(arrTmp[4]);
            double dbLong = GetCoor(longitude);
            if (arrTmp[5].equals("W")) {
                dbLong *= -1;
            }

            double dbSpeed = (double) Float.parseFloat(arrTmp[6]);
            // Knots are converted to metres per second. For example, 10 knots gives 1.851985 × 10
            // × 1000 / 3600 ≈ 5.144 m/s.
            dbSpeed = (1.851985 * dbSpeed * 1000.0) / 3600.0;// 节转换为米/秒
            double dbAzimuth;
            // Split keeps empty fields inside the sentence, so an empty course before a present
            // date arrives here as "" and becomes 0.
            if ((arrTmp[7] == null) || (arrTmp[7].equals(""))) {
                dbAzimuth = 0.0;
            } else {
                dbAzimuth = Double.parseDouble(arrTmp[7]);
                if (dbAzimuth < 0) {
                    dbAzimuth += 360.0;
                }
            }

            // The date field is ddmmyy. The day comes from /10000, the month from /100%100, and
            // the year from %100 plus 2000. A zero date, or a day or month out of range, drops the
            // sentence.
            long date = Long.parseLong(arrTmp[8]);
            if (0 == date) {
                return;
            }
            int wDay = (int) ((date) / 10000); // 日
            int wMonth = (int) ((date / 100) % 100); // 月
            int wYear = (int) (date % 100 + 2000); // 年.
            if (wDay < 1 || wDay > 31 || wMonth < 1 || wMonth > 12) {
                return;
            }

            // Altitude and HDOP come from the most recent GGA sentence. Before any GGA has been
            // read, both are 0.
            if (mService != null) {
                mService.setGPSData(dbLong, dbLat,
                        (float) dbSpeed, mAltitude, (float) dbAzimuth,
                        mHdopInGGA, wYear, wMonth, wDay, wHour, wMinute,
                        wSecond, wMilliseconds);
            }
        }
    }

    public void parserGPGGA(String str) {
        if (str == null) {
            return;
        }
        // After the prefix is removed, index 7 is HDOP, 8 is altitude and 10 is geoid separation.
        // Fields are parsed in that order, so if the altitude cannot be parsed, HDOP has already
        // been updated and the old altitude stays.
        String tmpString = str.substring("$GPGGA,".length());
        String[] arrTmp = tmpString.split(",");
        try {
            float fHdopInGGA = Float.parseFloat(arrTmp[7]);
            mHdopInGGA = fHdopInGGA;
            double dbAlt = Float.parseFloat(arrTmp[8]);
            mAltitude = dbAlt;
            Float.parseFloat(arrTmp[10]);
        } catch (NumberFormatException e) {
            return;
        }
    }

    public void parserGPGSA(String str) {
        if (str == null) {
            return;
        }
        // $GPGSA 综合卫星信息
        // ● 1 Mode 模式，M=手动，A=自动
        // ● 2 定位型式，1=未定位，2=二维定位，3=三维定位
        // ● 3-14 PRN码（伪随机噪声码），第i信道正在使用的卫星PRN码编号（01~32）
        // ● 15 PDOP综合位置精度因子（0.5~99.9）
        // ● 16 HDOP水平精度因子（0.5~99.9）
        // ● 17 VDOP垂直精度因子（0.5~99.9）
        String tmpString = str.substring("$GPGSA,".length());
        // After the prefix, index 0 is the mode and 1 is the fix type. Indices 2–13 are the twelve
        // channel PRNs, and 14–16 are PDOP, HDOP and VDOP.
        String[] arrTmp = tmpString.split(",");
        // Mode
        if (!"E".equals(arrTmp[1])) {// 2d,3d
            Integer.parseInt(arrTmp[1]);
        }
        // PRN
        int nUsedNum = 0;
        // Empty channels are skipped. nUsedNum counts the satellites in use, but it is not stored.
        for (int i = 2; i <= 13; ++i) {
            if (arrTmp[i] == null) {
                continue;
            }
            if (arrTmp[i].trim().equals("")) {
                continue; // 空字符串说明该信道未使用
            }
            Integer.parseInt(arrTmp[i]);
            ++nUsedNum;
        }
        // PDOP HDOP VDOP
        Float.parseFloat(arrTmp[14]);
        Float.parseFloat(arrTmp[15]);
        // VDOP is the last field, so the checksum after * is split off before parsing.
        if (arrTmp[16].indexOf("*") != -1) {
            Float.parseFloat(arrTmp[16].split("\\*")[0]);
        } else {
            Float.parseFloat(arrTmp[16]);
        }

    }

    public void parserGPGSV(String str) {
        if (str == null) {
            return;
        }
        // $GPGSV可视卫星状态
        // ● 1 GSV 语句的总数
        // ● 2 本句 GSV 的编号
        // ● 3 可见卫星总数
        // ● 4-7 第一颗卫星的编号、仰角、方位角、信噪比
        // ● 8-11 第二颗卫星的编号、仰角、方位角、信噪比
        // ● 12-15 第三颗卫星的编号、仰角、方位角、信噪比
        // ● 16-19 第四颗卫星的编号、仰角、方位角、信噪比
        String tmpString = str.substring("$GPGSV,".length());
        String[] arrTmp = tmpString.split(",");
        // 获得当前消息的编号
        int nNoMsg = Integer.parseInt(arrTmp[0]);
        int nMsgNo = Integer.parseInt(arrTmp[1]);
        Integer.parseInt(arrTmp[2]);
        // 如果当前消息合法,获取可见卫星信息
        if ((nMsgNo < 1) || (nNoMsg < nMsgNo)) {
            return;
        }
        // 解析本句中每颗可见卫星的信息
        for (int i = 0; i < 4; ++i) {
            // Each satellite takes four fields starting at index 3 + 4i: PRN, elevation, azimuth
            // and SNR. A last sentence holding two satellites has 11 fields, so at i = 2 we have
            // 11 + 3 ≥ 11 and the method returns.
            int nPrn = i * 4 + 3;
            if (nPrn + 3 >= arrTmp.length) {
                return;
            }
            try {
                Integer.parseInt(arrTmp[nPrn]);
                Integer.parseInt(arrTmp[nPrn + 1]);
                Integer.parseInt(arrTmp[nPrn + 2]);
                // The last field of the sentence carries the *checksum, which is removed before
                // the SNR is parsed.
                if (arrTmp[nPrn + 3].indexOf("*") != -1) {
                    // 去掉字段后面附带的校验和
                    String[] temp = arrTmp[nPrn + 3].split("\\*");
                    Integer.parseInt(temp.length > 0 ? temp[0] : "");
                } else {
                    Integer.parseInt(arrTmp[nPrn + 3]);
                }
            } catch (NumberFormatException e) {
                continue;
            }
        }
    }

    /**
     * Converts NMEA ddmm.mmmm (or dddmm.mmmm) to decimal degrees. For example, 4807.038 gives 48
     * degrees and 7.038 minutes, which is 48 + 7.038/60 ≈ 48.1173.
     */
    double GetCoor(double dbIn) {
        int nDu = (int) (dbIn / 100);
        int nfen = nDu * 100;
        return nDu + (dbIn - nfen) / 60.0;
    }
}
