package com.teltelio.subway;

import android.content.Context;
import android.graphics.Point;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 地铁数据: one city's lines, read from the asset subway.tsv (city, line, station, x, y; each
 * line's stations in order; x, y in degrees*100000). A city without rows has no lines.
 */
public class SubwayData {

	public Map<String, List<String>> mLines = new LinkedHashMap<String, List<String>>();    ///< 线路 → 站点(按顺序)
	public Map<String, List<String>> mStations = new LinkedHashMap<String, List<String>>(); ///< 站点 → 经过的线路
	public Map<String, Point> mPoints = new HashMap<String, Point>();                        ///< 站点 → 坐标

	public SubwayData(Context context, String city) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("subway.tsv"), "UTF-8"));
			String row;
			while ((row = in.readLine()) != null) {
				String[] f = row.split("\t");
				if (!f[0].equals(city)) {
					continue;
				}
				if (!mLines.containsKey(f[1])) {
					mLines.put(f[1], new ArrayList<String>());
				}
				mLines.get(f[1]).add(f[2]);
				if (!mStations.containsKey(f[2])) {
					mStations.put(f[2], new ArrayList<String>());
				}
				if (!mStations.get(f[2]).contains(f[1])) {
					mStations.get(f[2]).add(f[1]);
				}
				mPoints.put(f[2], new Point(Integer.parseInt(f[3]), Integer.parseInt(f[4])));
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 换乘: the route with the fewest stops, a ride {line, from, to, stops} per line taken; null
	 * when a station is unknown or no route joins them.
	 */
	public List<String[]> route(String from, String to) {
		Map<String, String[]> prev = new HashMap<String, String[]>();	///< 站点 → {上一站, 线路}
		LinkedList<String> queue = new LinkedList<String>();
		if (mStations.containsKey(from)) {
			prev.put(from, null);
			queue.add(from);
		}
		while (!queue.isEmpty()) {
			String s = queue.poll();
			for (String line : mStations.get(s)) {
				List<String> stations = mLines.get(line);
				// 前后相邻的站 (环线的首站在末尾再出现一次)
				for (int i = 0; i < stations.size(); i++) {
					if (!stations.get(i).equals(s)) {
						continue;
					}
					for (int j : new int[] {i - 1, i + 1}) {
						if (j >= 0 && j < stations.size() && !prev.containsKey(stations.get(j))) {
							prev.put(stations.get(j), new String[] {s, line});
							queue.add(stations.get(j));
						}
					}
				}
			}
		}
		if (!prev.containsKey(to)) {
			return null;
		}
		// 从终点退回起点, 同一线路上的各站合为一段
		LinkedList<String[]> rides = new LinkedList<String[]>();
		String end = to;
		int stops = 0;
		for (String s = to; prev.get(s) != null; s = prev.get(s)[0]) {
			String[] p = prev.get(s);
			stops++;
			if (prev.get(p[0]) == null || !prev.get(p[0])[1].equals(p[1])) {
				rides.addFirst(new String[] {p[1], p[0], end, String.valueOf(stops)});
				end = p[0];
				stops = 0;
			}
		}
		return rides;
	}
}
