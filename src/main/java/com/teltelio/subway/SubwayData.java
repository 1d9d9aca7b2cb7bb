package com.teltelio.subway;

import android.content.Context;
import android.graphics.Point;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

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
	 * 换乘: among the routes with the fewest stops the one with the fewest changes of line, a ride
	 * {line, from, to, stops} per line taken; null when a station is unknown or no route joins them.
	 */
	public List<String[]> route(String from, String to) {
		// 搜索 (站点, 线路): 坐一站计 STOP, 在站内换线计 1, 故先比站数再比换乘次数
		final int STOP = 1000;
		final Map<String, Integer> cost = new HashMap<String, Integer>();	///< 站点\t线路 → 代价
		Map<String, String> prev = new HashMap<String, String>();			///< 站点\t线路 → 上一个
		PriorityQueue<String> queue = new PriorityQueue<String>(11, new Comparator<String>() {
			public int compare(String a, String b) {
				return cost.get(a) - cost.get(b);
			}
		});
		if (mStations.containsKey(from)) {
			for (String line : mStations.get(from)) {
				cost.put(from + "\t" + line, 0);
				queue.add(from + "\t" + line);
			}
		}
		String last = null;
		while (!queue.isEmpty()) {
			String state = queue.poll();
			String[] sl = state.split("\t");
			if (sl[0].equals(to)) {
				last = state;
				break;
			}
			Map<String, Integer> next = new HashMap<String, Integer>();
			for (String line : mStations.get(sl[0])) {
				next.put(sl[0] + "\t" + line, 1);
			}
			// 同一线路上前后相邻的站 (环线的首站在末尾再出现一次)
			List<String> stations = mLines.get(sl[1]);
			for (int i = 0; i < stations.size(); i++) {
				if (stations.get(i).equals(sl[0])) {
					for (int j : new int[] {i - 1, i + 1}) {
						if (j >= 0 && j < stations.size()) {
							next.put(stations.get(j) + "\t" + sl[1], STOP);
						}
					}
				}
			}
			for (Map.Entry<String, Integer> e : next.entrySet()) {
				int c = cost.get(state) + e.getValue();
				if (!cost.containsKey(e.getKey()) || c < cost.get(e.getKey())) {
					queue.remove(e.getKey());
					cost.put(e.getKey(), c);
					prev.put(e.getKey(), state);
					queue.add(e.getKey());
				}
			}
		}
		if (last == null) {
			return null;
		}
		LinkedList<String[]> path = new LinkedList<String[]>();
		for (String s = last; s != null; s = prev.get(s)) {
			path.addFirst(s.split("\t"));
		}
		// 从起点走到终点, 同一线路上的各站合为一段, 换线时另起一段
		List<String[]> rides = new ArrayList<String[]>();
		String[] ride = {path.get(0)[1], path.get(0)[0], null, null};
		int stops = 0;
		for (String[] sl : path) {
			if (!sl[1].equals(ride[0])) {
				ride = new String[] {sl[1], sl[0], null, null};
				stops = 0;
			} else if (!sl[0].equals(ride[1])) {
				if (stops++ == 0) {
					rides.add(ride);
				}
				ride[2] = sl[0];
				ride[3] = String.valueOf(stops);
			}
		}
		return rides;
	}
}
