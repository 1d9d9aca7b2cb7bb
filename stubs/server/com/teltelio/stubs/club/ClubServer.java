/*
 * Stand-in for the club server (the app's "server.example":10000, spoken to by com.teltelio.myclub.tcpclient).
 * Listens on 127.0.0.1, one thread per connection, and carries the framing: F5 | SN H2 | cmd B | len H2 | data |
 * CRC H2, the CRC being CRC-16/XMODEM over everything before it. Frames with a bad CRC are dropped. The requests
 * are answered from the in-memory state in ClubState; tests reach that state, and act as other club users
 * (peers), through the methods below.
 */
package com.teltelio.stubs.club;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class ClubServer {
	private final ClubState mState = new ClubState();
	private ServerSocket mServer;
	private int mSN = 0;

	public ClubServer() {
	}

	public void start(int port) throws IOException {
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getByName("server.example"), port));
		Thread t = new Thread(this::accept, "club-accept");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try {
			if (mServer != null)
				mServer.close();
		} catch (IOException e) {
		}
		mState.closeAll();
	}

	/** Registers an offline user for a device (so 0x33 answers its id); returns the id. */
	public int addUser(String nick, String devCode) {
		return mState.addUser(nick, devCode, "");
	}

	/** The same, for a device registered through the call centre with its phone number (the app's profile screen cannot enter one). */
	public int addUser(String nick, String devCode, String phone) {
		return mState.addUser(nick, devCode, phone);
	}

	/** A second club user, registered through 0x31 and logged in through 0x30, that sends real requests. */
	public ClubState.Peer addPeer(String nick, String devCode, boolean needApproval) {
		return mState.addPeer(nick, devCode, needApproval, "");
	}

	/** The same, with the peer's phone number in its profile. */
	public ClubState.Peer addPeer(String nick, String devCode, boolean needApproval, String phone) {
		return mState.addPeer(nick, devCode, needApproval, phone);
	}

	/** The id of the user registered for a device, or 0. */
	public int userId(String devCode) {
		return mState.userId(devCode);
	}

	/** The nickname the server holds for a user, or null. */
	public String nick(int id) {
		return mState.nick(id);
	}

	/** The last position (degrees x 100000) a user reported, or null. */
	public int[] position(int id) {
		return mState.position(id);
	}

	/** Drops a user's connection, as a network failure would. */
	public void drop(int id) {
		mState.drop(id);
	}

	public boolean areFriends(int a, int b) {
		return mState.areFriends(a, b);
	}

	public List<Integer> groupMembers(int gid) {
		return mState.groupMembers(gid);
	}

	public void setCallCenter(String number) {
		mState.setCallCenter(number);
	}

	/** Pushes 0x34 (a system message) to a user, kept until the user logs in if offline. */
	public void systemMessage(int toId, String text) {
		mState.systemMessage(toId, text);
	}

	/** Pushes 0x21 (a destination) to a user. */
	public void pushDestination(int toId, int id, String name, String phone, String addr, String desc, int lon, int lat) {
		mState.pushDestination(toId, id, name, phone, addr, desc, lon, lat);
	}

	private void accept() {
		while (!mServer.isClosed()) {
			try {
				Socket socket = mServer.accept();
				Connection c = new Connection(socket);
				Thread t = new Thread(c, "club-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	static int crc16(byte[] data, int len) {
		int crc = 0;
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int k = 0; k < 8; k++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			crc &= 0xFFFF;
		}
		return crc;
	}

	synchronized byte[] frame(int cmd, byte[] body) {
		mSN = mSN >= 0xFFFF ? 1 : mSN + 1;
		byte[] f = new byte[body.length + 8];
		f[0] = (byte) 0xF5;
		f[1] = (byte) (mSN >> 8);
		f[2] = (byte) mSN;
		f[3] = (byte) cmd;
		f[4] = (byte) (body.length >> 8);
		f[5] = (byte) body.length;
		System.arraycopy(body, 0, f, 6, body.length);
		int crc = crc16(f, body.length + 6);
		f[body.length + 6] = (byte) (crc >> 8);
		f[body.length + 7] = (byte) crc;
		return f;
	}

	private class Connection extends ClubState.Session implements Runnable {
		private final Socket mSocket;
		private OutputStream mOut;

		Connection(Socket socket) {
			mSocket = socket;
		}

		@Override
		void push(int cmd, byte[] body) {
			byte[] f = frame(cmd, body);
			synchronized (this) {
				try {
					mOut.write(f);
					mOut.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		@Override
		void close() {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				mOut = mSocket.getOutputStream();
				mState.opened(this);
				DataInputStream in = new DataInputStream(mSocket.getInputStream());
				byte[] head = new byte[6];
				head[0] = (byte) 0xF5;
				while (true) {
					int b = in.read();
					if (b < 0)
						break;
					if (b != 0xF5)
						continue;
					in.readFully(head, 1, 5);
					int len = (head[4] & 0xFF) << 8 | head[5] & 0xFF;
					if (len > 4088)
						continue;
					byte[] f = new byte[len + 8];
					System.arraycopy(head, 0, f, 0, 6);
					in.readFully(f, 6, len + 2);
					if (crc16(f, len + 6) != ((f[len + 6] & 0xFF) << 8 | f[len + 7] & 0xFF))
						continue;
					byte[] body = new byte[len];
					System.arraycopy(f, 6, body, 0, len);
					mState.handle(this, head[3] & 0xFF, body);
				}
			} catch (EOFException e) {
			} catch (IOException e) {
			} finally {
				close();
				mState.closed(this);
			}
		}
	}
}
