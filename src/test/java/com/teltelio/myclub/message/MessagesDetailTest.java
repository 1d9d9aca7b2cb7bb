/*
 * Takes one direct conversation through sending, receiving, reading, replying, forwarding and
 * deleting. The device user is registered with addUser, and the peer asks to be friends before
 * login, so the friend picker has the peer to offer. received waits for each message the peer gets
 * and decodes its first three strings; the tests check the first as the sender id and the third as
 * the body.
 */
package com.teltelio.myclub.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.R;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.gowhere.InputNameActivity;
import com.teltelio.myclub.Club;
import com.teltelio.myclub.friend.FriendsListActivity;
import com.teltelio.myclub.parcel.MessagesParcel;
import com.teltelio.stubs.club.ClubCodec;
import com.teltelio.stubs.club.ClubState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesDetailTest {
	private Club club;

	@Before
	public void setUp() {
		club = new Club();
	}

	@After
	public void tearDown() {
		club.close();
	}

	/**
	 * Returns the first three strings of a kind 0x47 message: the sender id, an unchecked field
	 * and the body. Fails with a message if nothing arrives within the 3000 limit.
	 */
	private static String[] received(ClubState.Peer peer) {
		byte[] body = peer.await(0x47, 3000);
		assertNotNull("no message reached the peer", body);
		ClubCodec.Reader r = new ClubCodec.Reader(body);
		return new String[] { r.s(), r.s(), r.s() };
	}

	/** Write to a friend, get the reply with its notification, read the conversation, reply, forward and delete. */
	@Test
	public void writeReadReplyForwardDelete() {
		ClubState.Peer jack = club.peer("Jack", false);
		int me = club.server.addUser("Kate", club.dev, "13800000001");
		// The request is made before login, and the picker below must offer the peer with no
		// accept step on the device.
		jack.requestFriend(me, "hi");
		Activity main = club.login("Kate");
		Activity messages = club.open(main, R.id.trmessage, MessagesActivity.class);
		Activity send = club.open(messages, R.id.send_message, SendMessages.class);
		send.findViewById(R.id.send_to).performClick();
		Intent pickFriend = club.expect(FriendsListActivity.class, 2000);
		Activity friends = club.start(pickFriend);
		club.settle(500);
		shadowOf((ListView) friends.findViewById(android.R.id.list)).performItemClick(0);
		// The picker's own result code and intent are handed back to the send screen as its
		// activity result.
		club.result(send, pickFriend, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		assertEquals("Jack", ((TextView) send.findViewById(R.id.tofriends)).getText().toString());
		send.findViewById(R.id.edit_content).performClick();
		Intent text = club.expect(InputNameActivity.class, 2000);
		club.result(send, text, Activity.RESULT_OK, new Intent().putExtra("input", "Hi Jack"));
		send.findViewById(R.id.ivOk).performClick();
		String[] sent = received(jack);
		assertEquals(String.valueOf(me), sent[0]);
		assertEquals("Hi Jack", sent[2]);

		jack.sendMessage(me, "Hi Kate");
		// An incoming message raises a notification whose intent opens MessagesDetail and carries
		// the message as a parcel.
		Intent open = club.notification(MessagesDetail.class);
		assertEquals("Hi Kate", ((MessagesParcel) open.getParcelableExtra("Parcelable")).getBody());

		Activity inbox = club.open(messages, R.id.inbox, MessagesListActivity.class);
		club.settle(500);
		ListView conversations = (ListView) inbox.findViewById(android.R.id.list);
		assertEquals(1, conversations.getAdapter().getCount());
		Activity detail = club.start(club.pick(conversations, 0));
		club.settle(500);
		ListView lines = (ListView) detail.findViewById(android.R.id.list);
		// Two lines: the message sent and the reply received.
		assertEquals(2, lines.getAdapter().getCount());
		assertEquals("Jack", ((TextView) detail.findViewById(R.id.tvHeaderTitle)).getText().toString());

		detail.findViewById(R.id.etMessage).performClick();
		Intent reply = club.expect(InputNameActivity.class, 2000);
		club.result(detail, reply, Activity.RESULT_OK, new Intent().putExtra("input", "See you"));
		detail.findViewById(R.id.tvSendMsg).performClick();
		assertEquals("See you", received(jack)[2]);
		club.settle(500);
		// Sending the reply adds a third line to the open conversation.
		assertEquals(3, lines.getAdapter().getCount());

		club.settle(300);
		// Child 1 is the second line, the received reply. A long press opens a menu whose first
		// item forwards it.
		lines.getChildAt(1).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		Intent forward = club.expect(SendMessages.class, 2000);
		// The forwarded body is passed under title_name.
		assertEquals("Hi Kate", forward.getStringExtra("title_name"));

		detail.findViewById(R.id.ivDelete).performClick();
		Intent confirm = club.expect(ClearRecordActivity.class, 2000);
		club.result(detail, confirm, Activity.RESULT_OK, new Intent());
		club.settle(500);
		// Deleting after confirmation empties the list already on screen.
		assertEquals(0, lines.getAdapter().getCount());
	}
}
