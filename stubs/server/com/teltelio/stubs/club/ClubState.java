/*
 * Stand-in for the club server's data and command handling (the server is not available). Keeps users (by numeric
 * id, mapped from the 15-byte device code), profiles, positions, friendships and friend requests, groups with their
 * admin, members, join requests and group logins, in memory. Each request is answered from that state and the users
 * it concerns get the matching pushes; pushes for an offline user (chat, friend and group notices) are kept and sent
 * when the user logs in again (0x30). Peer is a second club user driven by a test: it sends the same request bodies
 * the app does, through the same handler, and collects what the server sends it.
 */
package com.teltelio.stubs.club;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ClubState {
	/** Distance, in degrees x 100000, within which 0x42 finds users. */
	static final int NEARBY = 50000;

	public abstract static class Session {
		String mDev = "";
		User mUser;

		abstract void push(int cmd, byte[] body);

		void close() {
		}
	}

	static class User {
		final int id;
		String nick, name = "", phone = "", plate = "", email = "", brief = "";
		int sex = 1, auth = 0;
		int[] birth = { 1980, 1, 1 };
		long applyTime = System.currentTimeMillis();
		String vehicle = "000000", industry = "000000", region = "000000";
		List<String> interests = new ArrayList<String>();
		int x, y;
		boolean located, hidden, share = true;
		Session session;
		final Set<Integer> friends = new TreeSet<Integer>();
		/** Pending requests to this user: requester id to reason. */
		final Map<Integer, String> friendRequests = new HashMap<Integer, String>();
		final List<Object[]> kept = new ArrayList<Object[]>();

		User(int id, String nick) {
			this.id = id;
			this.nick = nick;
		}
	}

	static class Group {
		final int id;
		String name, brief, region, vehicle, industry, creatorNick;
		int auth, adminId;
		List<String> interests;
		final Set<Integer> members = new LinkedHashSet<Integer>();
		final Set<Integer> loggedIn = new HashSet<Integer>();
		/** Pending join requests: requester id to additional info. */
		final Map<Integer, String> joinRequests = new HashMap<Integer, String>();

		Group(int id) {
			this.id = id;
		}
	}

	private final Map<Integer, User> mUsers = new HashMap<Integer, User>();
	private final Map<String, User> mByDev = new HashMap<String, User>();
	private final TreeMap<Integer, Group> mGroups = new TreeMap<Integer, Group>();
	private final Set<Session> mSessions = new HashSet<Session>();
	private int mNextUser = 10001;
	private int mNextGroup = 1001;
	private String mCallCenter = "4000000000";

	private static ClubCodec.Writer w() {
		return new ClubCodec.Writer();
	}

	private static String id(User u) {
		return String.valueOf(u.id);
	}

	private static boolean online(User u) {
		return u.session != null && !u.hidden;
	}

	private static int px(User u) {
		return u.share ? u.x : 0;
	}

	private static int py(User u) {
		return u.share ? u.y : 0;
	}

	private User user(String id) {
		try {
			return mUsers.get(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private User newUser(int id, String dev, String nick) {
		User u = new User(id, nick);
		mUsers.put(id, u);
		if (dev.length() > 0 && !mByDev.containsKey(dev))
			mByDev.put(dev, u);
		mNextUser = Math.max(mNextUser, id + 1);
		return u;
	}

	/** The sender of a request, by the uid it names. A uid kept by the app from before a restart of this server gets a placeholder user. */
	private User self(Session s, String uid) {
		int id;
		try {
			id = Integer.parseInt(uid.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		if (id <= 0)
			return null;
		User u = mUsers.get(id);
		if (u == null)
			u = newUser(id, s.mDev, "user" + id);
		s.mUser = u;
		return u;
	}

	/** Sends now if the user is logged in; otherwise keeps the frame for the next login when keep is set. */
	private void push(User u, int cmd, byte[] body, boolean keep) {
		if (u.session != null)
			u.session.push(cmd, body);
		else if (keep)
			u.kept.add(new Object[] { cmd, body });
	}

	/** B n + n x [S id S nick B online I4 lon I4 lat]; the client reads the count signed. */
	private static byte[] userList(Collection<User> users) {
		ClubCodec.Writer out = w();
		int n = Math.min(users.size(), 127);
		out.b(n);
		for (User u : users) {
			if (n-- == 0)
				break;
			out.s(id(u)).s(u.nick).b(online(u) ? 1 : 0).i4(px(u)).i4(py(u));
		}
		return out.get();
	}

	private List<User> users(Collection<Integer> ids) {
		List<User> v = new ArrayList<User>();
		for (Integer i : ids)
			if (mUsers.containsKey(i))
				v.add(mUsers.get(i));
		return v;
	}

	private byte[] userInfo(User u) {
		return w().s(id(u)).s(u.nick).s(u.name).s(u.phone).b(u.sex).d4(u.birth[0], u.birth[1], u.birth[2]).s("")
				.s(u.plate).s(u.email).s(u.brief).b(u.auth).t6(u.applyTime).c6(u.vehicle).list(u.interests)
				.c6(u.industry).c6(u.region).get();
	}

	private void notifyFriends(User u) {
		byte[] body = w().s(id(u)).b(online(u) ? 1 : 0).i4(px(u)).i4(py(u)).now().get();
		for (User f : users(u.friends))
			push(f, 0x46, body, false);
	}

	private void groupStatus(Group g, User u, boolean on) {
		byte[] body = w().s(id(u)).i4(g.id).b(on && online(u) ? 1 : 0).i4(px(u)).i4(py(u)).now().get();
		for (User m : users(g.members))
			if (m != u)
				push(m, 0x5A, body, false);
	}

	private void offline(User u) {
		u.session = null;
		for (Group g : mGroups.values())
			if (g.loggedIn.remove(u.id))
				groupStatus(g, u, false);
		notifyFriends(u);
	}

	private void befriend(User a, User b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
	}

	private void addMember(Group g, User u, String info) {
		g.members.add(u.id);
		push(u, 0x55, w().s(String.valueOf(g.adminId)).s(id(u)).i4(g.id).b(1).s(info).now().get(), true);
		byte[] body = w().s(id(u)).s(u.nick).i4(g.id).now().get();
		for (User m : users(g.members))
			if (m != u)
				push(m, 0x56, body, true);
	}

	private byte[] groupResult(int cmd, User me, int gid, String err) {
		ClubCodec.Writer out = w().s(id(me)).i4(gid).b(err == null ? 1 : 0).s(err);
		return cmd == 0x58 ? out.get() : out.now().get();
	}

	synchronized void opened(Session s) {
		mSessions.add(s);
	}

	synchronized void closed(Session s) {
		mSessions.remove(s);
		if (s.mUser != null && s.mUser.session == s)
			offline(s.mUser);
	}

	synchronized void closeAll() {
		for (Session s : new ArrayList<Session>(mSessions))
			s.close();
	}

	synchronized void handle(Session s, int cmd, byte[] body) {
		ClubCodec.Reader r = new ClubCodec.Reader(body);
		if (cmd == 0x01) {
			s.push(0x01, new byte[0]);
			return;
		}
		if (cmd == 0x4B) {
			// POI to a friend, the only request without a device code: relayed as it is.
			r.s();
			r.s();
			User to = user(r.s());
			if (to != null)
				push(to, 0x4B, body, true);
			return;
		}
		s.mDev = r.dev();
		switch (cmd) {
		case 0x00:
			// Any device passes; the client takes the reply only at exactly 7 data bytes.
			s.push(0x00, new byte[] { 1, 0, 0, 0, 0, 0, 0 });
			return;
		case 0x03:
			s.push(0x03, w().s(mCallCenter).get());
			return;
		case 0x33: {
			User u = mByDev.get(s.mDev);
			s.push(0x33, w().s(u == null ? "" : id(u)).get());
			return;
		}
		case 0x36:
			s.push(0x36, new byte[] { 1 });
			return;
		case 0x31:
			register(s, r);
			return;
		}
		User me = self(s, r.s());
		if (me != null)
			handleUser(s, me, cmd, r);
	}

	private void register(Session s, ClubCodec.Reader r) {
		String nick = r.s(), name = r.s(), phone = r.s();
		int sex = r.b();
		int[] birth = r.d4();
		r.s(); // frame number, always empty
		String plate = r.s(), email = r.s(), brief = r.s();
		int auth = r.b();
		r.skip(6);
		String vehicle = r.c6();
		List<String> interests = r.list();
		String industry = r.c6(), region = r.c6();
		if (nick.trim().length() == 0) {
			s.push(0x31, w().s("").b(0).s("nickname is empty").get());
			return;
		}
		User u = s.mUser != null ? s.mUser : mByDev.get(s.mDev);
		if (u == null)
			u = newUser(mNextUser, s.mDev, nick);
		u.nick = nick;
		u.name = name;
		u.phone = phone;
		u.sex = sex;
		u.birth = birth;
		u.plate = plate;
		u.email = email;
		u.brief = brief;
		u.auth = auth == 1 ? 1 : 0;
		u.vehicle = vehicle;
		u.interests = interests;
		u.industry = industry;
		u.region = region;
		s.mUser = u;
		s.push(0x31, w().s(id(u)).b(1).s("").get());
	}

	private void handleUser(Session s, User me, int cmd, ClubCodec.Reader r) {
		switch (cmd) {
		case 0x20:
			me.x = r.i4();
			me.y = r.i4();
			me.located = true;
			break;
		case 0x30:
			me.hidden = r.b() == 1;
			me.share = r.b() == 0;
			me.session = s;
			s.push(0x30, new byte[] { 1 });
			notifyFriends(me);
			for (Object[] f : me.kept)
				s.push((Integer) f[0], (byte[]) f[1]);
			me.kept.clear();
			break;
		case 0x35:
			if (me.session == s)
				offline(me);
			break;
		case 0x32: {
			String target = r.s();
			User t = target.equals(id(me)) ? me : user(target);
			if (t != null)
				s.push(0x32, userInfo(t));
			break;
		}
		case 0x40:
			s.push(0x40, userList(users(me.friends)));
			break;
		case 0x41: {
			String nick = r.s();
			List<User> v = new ArrayList<User>();
			for (User u : mUsers.values())
				if (u != me && u.nick.contains(nick))
					v.add(u);
			s.push(0x41, userList(v));
			break;
		}
		case 0x42:
			me.x = r.i4();
			me.y = r.i4();
			me.located = true;
			s.push(0x42, userList(nearby(me)));
			break;
		case 0x48:
			s.push(0x48, userList(byCondition(me, r)));
			break;
		case 0x49: {
			int n = r.b();
			List<User> v = new ArrayList<User>();
			for (int i = 0; i < n; i++) {
				User u = user(r.s());
				if (u != null)
					v.add(u);
			}
			s.push(0x49, userList(v));
			break;
		}
		case 0x43: {
			r.s();
			User t = user(r.s());
			String reason = r.s();
			if (t == null || t == me || me.friends.contains(t.id))
				break;
			// A target open to anyone (auth 0) becomes a friend at once, as the app assumes on both sides.
			if (t.auth == 0)
				befriend(me, t);
			else
				t.friendRequests.put(me.id, reason);
			push(t, 0x43, w().s(id(me)).s(me.nick).s(id(t)).s(reason).now().get(), true);
			break;
		}
		case 0x44: {
			r.s();
			User req = user(r.s());
			boolean agree = r.b() == 1;
			String remark = r.s();
			if (req == null || me.friendRequests.remove(req.id) == null)
				break;
			if (agree)
				befriend(me, req);
			push(req, 0x44, w().s(id(me)).s(me.nick).s(id(req)).b(agree ? 1 : 0).s(remark).now().get(), true);
			break;
		}
		case 0x45: {
			String target = r.s();
			User t = user(target);
			if (t != null) {
				me.friends.remove(t.id);
				t.friends.remove(me.id);
				push(t, 0x45, w().s(id(me)).b(1).now().get(), true);
			}
			s.push(0x45, w().s(target).b(1).now().get());
			break;
		}
		case 0x47: {
			User to = user(r.s());
			String text = r.s();
			if (to != null)
				push(to, 0x47, w().s(id(me)).s(id(to)).s(text).now().get(), true);
			break;
		}
		default:
			if (!handleMembership(me, cmd, r))
				handleGroup(s, me, cmd, r);
		}
	}

	private List<User> nearby(final User me) {
		List<User> v = new ArrayList<User>();
		for (User u : mUsers.values())
			if (u != me && online(u) && u.share && u.located && dist(me, u) <= NEARBY)
				v.add(u);
		Collections.sort(v, new Comparator<User>() {
			public int compare(User a, User b) {
				return Double.compare(dist(me, a), dist(me, b));
			}
		});
		return v;
	}

	private static double dist(User a, User b) {
		return Math.hypot((double) a.x - b.x, (double) a.y - b.y);
	}

	/** 0x48. Mask bit 8 (age band) is not applied: nothing ties the age-band codes of the app's picker to a birthday. */
	private List<User> byCondition(User me, ClubCodec.Reader r) {
		int mask = r.h2();
		String nick = r.s(), name = r.s(), sex = r.s();
		r.s();
		List<String> city = r.list(), vehicle = r.list(), interest = interestCodes(r.list()), industry = r.list();
		String phone = r.s(), plate = r.s();
		List<User> v = new ArrayList<User>();
		for (User u : mUsers.values()) {
			if (u == me
					|| (mask & 0x001) != 0 && !u.nick.contains(nick)
					|| (mask & 0x002) != 0 && !u.name.contains(name)
					|| (mask & 0x004) != 0 && !sex.equals(String.valueOf(u.sex))
					|| (mask & 0x010) != 0 && !city.contains(u.region)
					|| (mask & 0x020) != 0 && !vehicle.contains(u.vehicle)
					|| (mask & 0x040) != 0 && Collections.disjoint(interest, interestCodes(u.interests))
					|| (mask & 0x080) != 0 && !industry.contains(u.industry)
					|| (mask & 0x100) != 0 && !u.phone.equals(phone)
					|| (mask & 0x200) != 0 && !u.plate.contains(plate))
				continue;
			v.add(u);
		}
		return v;
	}

	private void handleGroup(Session s, User me, int cmd, ClubCodec.Reader r) {
		switch (cmd) {
		case 0x60: {
			List<Group> v = new ArrayList<Group>();
			for (Group g : mGroups.values())
				if (g.members.contains(me.id))
					v.add(g);
			ClubCodec.Writer out = w().b(Math.min(v.size(), 127));
			for (int i = 0; i < v.size() && i < 127; i++)
				out.i4(v.get(i).id).s(String.valueOf(v.get(i).adminId)).s(v.get(i).name).h2(v.get(i).members.size());
			s.push(0x60, out.get());
			return;
		}
		case 0x51: {
			String name = r.s();
			int auth = r.b();
			String brief = r.s();
			List<String> interests = r.list();
			String region = r.c6(), vehicle = r.c6(), industry = r.c6();
			String err = name.trim().length() == 0 ? "group name is empty" : null;
			for (Group g : mGroups.values())
				if (g.name.equals(name))
					err = "a group with this name exists";
			if (err != null) {
				s.push(0x51, w().i4(0).b(0).s(err).get());
				return;
			}
			Group g = new Group(mNextGroup++);
			g.adminId = me.id;
			g.creatorNick = me.nick;
			update(g, name, auth, brief, interests, region, vehicle, industry);
			g.members.add(me.id);
			mGroups.put(g.id, g);
			s.push(0x51, w().i4(g.id).b(1).s("").get());
			return;
		}
		case 0x52: {
			int mask = r.b();
			List<String> interest = interestCodes(r.list()), vehicle = r.list(), city = r.list(), industry = r.list();
			String name = r.s();
			List<Group> v = new ArrayList<Group>();
			for (Group g : mGroups.values()) {
				if ((mask & 0x01) != 0 && Collections.disjoint(interest, interestCodes(g.interests))
						|| (mask & 0x02) != 0 && !vehicle.contains(g.vehicle)
						|| (mask & 0x04) != 0 && !city.contains(g.region)
						|| (mask & 0x08) != 0 && !industry.contains(g.industry)
						|| (mask & 0x10) != 0 && !g.name.contains(name))
					continue;
				v.add(g);
			}
			ClubCodec.Writer out = w().b(Math.min(v.size(), 127));
			for (int i = 0; i < v.size() && i < 127; i++)
				out.i4(v.get(i).id).s(v.get(i).name).h2(v.get(i).members.size());
			s.push(0x52, out.get());
			return;
		}
		}
		int gid = r.i4();
		Group g = mGroups.get(gid);
		switch (cmd) {
		case 0x53:
			if (g != null)
				s.push(0x53, w().i4(g.id).s(g.name).s(g.creatorNick).s(String.valueOf(g.adminId)).b(g.auth).s(g.brief)
						.list(g.interests).c6(g.region).c6(g.vehicle).c6(g.industry).h2(g.members.size()).get());
			break;
		case 0x50: {
			List<User> v = g == null ? new ArrayList<User>() : users(g.members);
			ClubCodec.Writer out = w().i4(gid).h2(v.size());
			for (User u : v)
				out.s(id(u)).s(u.nick).b(g.loggedIn.contains(u.id) && online(u) ? 1 : 0).i4(px(u)).i4(py(u));
			s.push(0x50, out.get());
			break;
		}
		case 0x58:
			if (g == null || !g.members.contains(me.id)) {
				s.push(0x58, groupResult(0x58, me, gid, g == null ? "no such group" : "not a member of this group"));
				break;
			}
			g.loggedIn.add(me.id);
			s.push(0x58, groupResult(0x58, me, gid, null));
			groupStatus(g, me, true);
			break;
		case 0x59:
			if (g != null && g.loggedIn.remove(me.id))
				groupStatus(g, me, false);
			break;
		case 0x5C:
			if (g == null || g.adminId != me.id) {
				s.push(0x5C, groupResult(0x5C, me, gid, "only the group's admin can disband it"));
				break;
			}
			mGroups.remove(gid);
			s.push(0x5C, groupResult(0x5C, me, gid, null));
			for (User m : users(g.members))
				if (m != me)
					push(m, 0x5D, w().s(id(me)).i4(gid).now().get(), true);
			break;
		default:
			if (g != null)
				handleInGroup(s, me, g, cmd, r);
			else if (cmd == 0x5E)
				s.push(0x5E, groupResult(0x5E, me, gid, "no such group"));
		}
	}

	/** 0x5E and 0x5F: requests with more fields after the group id. */
	private void handleInGroup(Session s, User me, Group g, int cmd, ClubCodec.Reader r) {
		switch (cmd) {
		case 0x5E: {
			String name = r.s();
			int auth = r.b();
			String brief = r.s();
			List<String> interests = r.list();
			String region = r.c6(), vehicle = r.c6(), industry = r.c6();
			String err = g.adminId != me.id ? "only the group's admin can change it" : name.trim().length() == 0 ? "group name is empty" : null;
			if (err == null)
				update(g, name, auth, brief, interests, region, vehicle, industry);
			s.push(0x5E, groupResult(0x5E, me, g.id, err));
			break;
		}
		case 0x5F: {
			User victim = user(r.s());
			if (g.adminId != me.id || victim == null || victim == me || !g.members.remove(victim.id))
				break;
			g.loggedIn.remove(victim.id);
			byte[] body = w().s(id(victim)).s(victim.nick).i4(g.id).now().get();
			push(victim, 0x5F, body, true);
			for (User m : users(g.members))
				push(m, 0x5F, body, true);
			break;
		}
		}
	}

	/**
	 * Interest codes in one form: the app sends a picker's position (below 1000) for a group and the code of
	 * interest.xml (position * 1000 + 101000) in searches and profiles.
	 */
	private static List<String> interestCodes(List<String> codes) {
		List<String> v = new ArrayList<String>();
		for (String c : codes) {
			int i = Integer.parseInt(c);
			v.add(String.valueOf(i < 1000 ? i * 1000 + 101000 : i));
		}
		return v;
	}

	private static void update(Group g, String name, int auth, String brief, List<String> interests, String region,
			String vehicle, String industry) {
		g.name = name;
		g.auth = auth == 1 ? 1 : 0;
		g.brief = brief;
		g.interests = interests;
		g.region = region;
		g.vehicle = vehicle;
		g.industry = industry;
	}

	/** 0x54, 0x55, 0x57, 0x5B: a string comes before the group id in these. */
	private boolean handleMembership(User me, int cmd, ClubCodec.Reader r) {
		switch (cmd) {
		case 0x54: {
			r.s();
			Group g = mGroups.get(r.i4());
			String info = r.s();
			if (g == null || g.members.contains(me.id))
				return true;
			if (g.auth == 0) {
				addMember(g, me, info);
			} else {
				g.joinRequests.put(me.id, info);
				push(mUsers.get(g.adminId), 0x54, w().s(id(me)).s(me.nick).i4(g.id).s(info).now().get(), true);
			}
			return true;
		}
		case 0x55: {
			User req = user(r.s());
			Group g = mGroups.get(r.i4());
			boolean agree = r.b() == 1;
			String info = r.s();
			if (g == null || req == null || g.adminId != me.id || g.joinRequests.remove(req.id) == null)
				return true;
			if (agree)
				addMember(g, req, info);
			else
				push(req, 0x55, w().s(id(me)).s(id(req)).i4(g.id).b(0).s(info).now().get(), true);
			return true;
		}
		case 0x57: {
			r.s();
			Group g = mGroups.get(r.i4());
			if (g == null || !g.members.remove(me.id))
				return true;
			g.loggedIn.remove(me.id);
			if (g.members.isEmpty()) {
				mGroups.remove(g.id);
				return true;
			}
			if (g.adminId == me.id)
				g.adminId = g.members.iterator().next();
			byte[] body = w().s(id(me)).s(me.nick).i4(g.id).now().get();
			for (User m : users(g.members))
				push(m, 0x57, body, true);
			return true;
		}
		case 0x5B: {
			r.s();
			Group g = mGroups.get(r.i4());
			String text = r.s();
			if (g == null || !g.members.contains(me.id))
				return true;
			byte[] body = w().s(id(me)).s(me.nick).i4(g.id).s(text).now().get();
			for (User m : users(g.members))
				if (m != me)
					push(m, 0x5B, body, true);
			return true;
		}
		}
		return false;
	}

	// ---- what tests use (through ClubServer) ----

	synchronized int addUser(String nick, String devCode, String phone) {
		User u = mByDev.get(devCode);
		if (u == null)
			u = newUser(mNextUser, devCode, nick);
		u.nick = nick;
		u.phone = phone;
		return u.id;
	}

	Peer addPeer(String nick, String devCode, boolean needApproval, String phone) {
		Peer p = new Peer(devCode, nick);
		p.send(0x31, w().dev(devCode).s(nick).s("").s(phone).b(1).d4(1980, 0, 1).s("").s("").s("").s("")
				.b(needApproval ? 1 : 0).now().c6("000000").list(new ArrayList<String>()).c6("000000").c6("000000"));
		p.mId = new ClubCodec.Reader(p.await(0x31, 0)).s();
		p.login();
		return p;
	}

	synchronized int userId(String devCode) {
		User u = mByDev.get(devCode);
		return u == null ? 0 : u.id;
	}

	synchronized String nick(int id) {
		User u = mUsers.get(id);
		return u == null ? null : u.nick;
	}

	synchronized int[] position(int id) {
		User u = mUsers.get(id);
		return u == null || !u.located ? null : new int[] { u.x, u.y };
	}

	synchronized void drop(int id) {
		User u = mUsers.get(id);
		if (u != null && u.session != null)
			u.session.close();
	}

	synchronized boolean areFriends(int a, int b) {
		User u = mUsers.get(a);
		return u != null && u.friends.contains(b);
	}

	synchronized List<Integer> groupMembers(int gid) {
		Group g = mGroups.get(gid);
		return g == null ? new ArrayList<Integer>() : new ArrayList<Integer>(g.members);
	}

	synchronized void setCallCenter(String number) {
		mCallCenter = number;
	}

	synchronized void systemMessage(int toId, String text) {
		User u = mUsers.get(toId);
		if (u != null)
			push(u, 0x34, w().s("0").s(text).now().get(), true);
	}

	synchronized void pushDestination(int toId, int id, String name, String phone, String addr, String desc, int lon, int lat) {
		User u = mUsers.get(toId);
		if (u != null)
			push(u, 0x21, w().i4(id).s(name).s(phone).s(addr).s(desc).i4(lon).i4(lat).get(), true);
	}

	/**
	 * A second club user for tests. Each method sends the body the app would send for the same request, and the
	 * server's replies and pushes to this user collect in an inbox that await() takes from.
	 */
	public class Peer extends Session {
		String mId = "";
		private final String mNick;
		private final List<Object[]> mInbox = new ArrayList<Object[]>();

		Peer(String dev, String nick) {
			mDev = dev;
			mNick = nick;
		}

		public int id() {
			return Integer.parseInt(mId);
		}

		@Override
		void push(int cmd, byte[] body) {
			synchronized (mInbox) {
				mInbox.add(new Object[] { cmd, body });
				mInbox.notifyAll();
			}
		}

		/** The data of the first frame with this command the server sent this peer (a reply or a push), taken out of the inbox; null after millis. */
		public byte[] await(int cmd, long millis) {
			long end = System.currentTimeMillis() + millis;
			synchronized (mInbox) {
				while (true) {
					for (Iterator<Object[]> i = mInbox.iterator(); i.hasNext();) {
						Object[] f = i.next();
						if ((Integer) f[0] == cmd) {
							i.remove();
							return (byte[]) f[1];
						}
					}
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						return null;
					try {
						mInbox.wait(left);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}

		void send(int cmd, ClubCodec.Writer body) {
			handle(this, cmd, body.get());
		}

		private ClubCodec.Writer req() {
			return w().dev(mDev).s(mId);
		}

		public void login() {
			send(0x30, req().b(0).b(0).now());
		}

		public void logout() {
			send(0x35, req().now());
		}

		public void moveTo(int lon, int lat) {
			send(0x20, req().i4(lon).i4(lat).now());
		}

		public void requestFriend(int toId, String reason) {
			send(0x43, req().s(mNick).s(String.valueOf(toId)).s(reason).now());
		}

		public void answerFriend(int requesterId, boolean agree, String remark) {
			send(0x44, req().s(mNick).s(String.valueOf(requesterId)).b(agree ? 1 : 0).s(remark).now());
		}

		public void deleteFriend(int friendId) {
			send(0x45, req().s(String.valueOf(friendId)).now());
		}

		public void sendMessage(int toId, String text) {
			send(0x47, req().s(String.valueOf(toId)).s(text).now());
		}

		/** Returns the new group's id, or 0 if the server refused. */
		public int createGroup(String name, boolean needApproval, String brief, List<String> interests, String region,
				String vehicle, String industry) {
			send(0x51, req().s(name).b(needApproval ? 1 : 0).s(brief).list(interests).c6(region).c6(vehicle).c6(industry).now());
			return new ClubCodec.Reader(await(0x51, 0)).i4();
		}

		public int createGroup(String name, boolean needApproval) {
			return createGroup(name, needApproval, "", new ArrayList<String>(), "000000", "000000", "000000");
		}

		public void joinGroup(int gid, String info) {
			send(0x54, req().s(mNick).i4(gid).s(info).now());
		}

		public void answerJoin(int requesterId, int gid, boolean agree, String info) {
			send(0x55, req().s(String.valueOf(requesterId)).i4(gid).b(agree ? 1 : 0).s(info).now());
		}

		public void quitGroup(int gid) {
			send(0x57, req().s(mNick).i4(gid).now());
		}

		public void loginGroup(int gid) {
			send(0x58, req().i4(gid).now());
		}

		public void logoutGroup(int gid) {
			send(0x59, req().i4(gid).now());
		}

		public void sendGroupMessage(int gid, String text) {
			send(0x5B, req().s(mNick).i4(gid).s(text).now());
		}

		public void disbandGroup(int gid) {
			send(0x5C, req().i4(gid).now());
		}

		public void kick(int gid, int victimId) {
			send(0x5F, req().i4(gid).s(String.valueOf(victimId)).now());
		}
	}
}
