/*
 * Walks a photo from the picture list to WeiboShareActivity and posts it, then checks the posting
 * rules on the share screen. Each share from the photo screen goes through share(), which presses
 * share on PictureInfoActivity, picks a dialog row and returns the intent carrying the place
 * parcel, the picture path and the row as wb_type. send() and storedToken() then check the outcome
 * against the sign-in row kept in the WeiboColumns content provider under that same number.
 */
package com.teltelio.android.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.teltelio.android.map.R;
import com.teltelio.host.ProgramHost;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.android.parcel.WayPointParcel;
import com.teltelio.android.tools.TeltelioTools;
import com.teltelio.android.weibo.provider.WeiboDBManager;
import com.teltelio.android.weibo.provider.WeiboStore.WeiboColumns;
import com.teltelio.picturenavi.MediaStand;
import com.teltelio.picturenavi.PictureInfoActivity;
import com.teltelio.picturenavi.PictureListActivity;
import com.teltelio.point.Steps;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WeiboShareTest {
	private final Steps s = new Steps();
	private final MediaStand media = MediaStand.install();

	/**
	 * A photo is shared with its place: signed in first, posted with the GPS-tagged copy; the
	 * next share keeps the sign-in (the same text from the same token is refused as a repeat).
	 */
	@Test
	public void sharePhotoWithPlaceToWeibo() throws IOException {
		media.addPhoto(new File(Environment.getExternalStorageDirectory(), "DCIM/i4sea.jpg"), 39.94, 116.44, 100);
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_picturenavi));
		s.click(main.get(), R.id.trPictureNavi);
		ActivityController<Activity> list = s.open(s.next(PictureListActivity.class));
		ListView rows = ((ListActivity) list.get()).getListView();
		s.pick(rows, s.find(rows, "i4sea"));
		ActivityController<Activity> photo = s.open(s.next(PictureInfoActivity.class));
		assertTrue(s.until(() -> ProgramHost.text(photo.get(), R.id.tvPicName).length() > 0));

		Intent share = share(photo, 0);
		POIParcel place = share.getParcelableExtra("Parcelable");
		assertEquals("i4sea", place.getName());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/i4sea.jpg").getPath(), share.getStringExtra("picture"));
		// The GPS-tagged copy is read back from the program's own path; mCX is checked against
		// 116.44 and mCY against 39.94, the reverse of the order given to addPhoto.
		WayPointParcel tagged = TeltelioTools.GetJpgGps(TeltelioConfig.PATH_GOU + TeltelioConfig.FILE_NAME_GPSJPG);
		assertEquals(116.44, tagged.mCX, 1e-4);
		assertEquals(39.94, tagged.mCY, 1e-4);

		ActivityController<Activity> weibo = s.open(share);
		assertEquals(s.host.app.getResources().getStringArray(R.array.weibo_share)[0], ProgramHost.text(weibo.get(), R.id.tvHeader));
		assertEquals("i4sea", ProgramHost.text(weibo.get(), R.id.etContent));
		// Sending must finish the share screen with RESULT_OK; the token returned is the one
		// stored for row 0 after sign-in.
		String token = send(weibo, "Sunset at the sea");
		assertTrue(token.length() > 0);
		s.done(photo, share, weibo.get());
		// Once the share result is back with the photo screen, the tagged copy must no longer
		// exist.
		assertFalse(new File(TeltelioConfig.PATH_GOU + TeltelioConfig.FILE_NAME_GPSJPG).exists());

		share = share(photo, 0);
		weibo = s.open(share);
		((EditText) weibo.get().findViewById(R.id.etContent)).setText("Sunset at the sea");
		s.click(weibo.get(), R.id.ok);
		// The second post reuses the first text, so it is refused as a repeat; the token is
		// unchanged, which shows no new sign-in took place.
		assertTrue(s.until(() -> s.str(R.string.weibo_failed_repeat).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(token, storedToken(0));
	}

	/** Sign-in and posting rules: empty or over-long text isn't sent; an expired sign-in is renewed. */
	@Test
	public void weiboPostingRules() throws IOException {
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/i4hill.jpg");
		MediaStand.writeJpeg(picture, 0xff0000ff);
		// Seeds row 1 with a token named old-token; the test expects the share screen to treat
		// this sign-in as expired and store a new token.
		WeiboDBManager.insert(s.host.app, 1, "QQ_WEIBO_APP_KEY", "old-token", "1000", null, null);
		Intent share = new Intent(s.host.app, WeiboShareActivity.class).putExtra("wb_type", 1)
				.putExtra("Parcelable", new POIParcel()).putExtra("picture", picture.getPath());
		ActivityController<Activity> weibo = s.open(share);
		((EditText) weibo.get().findViewById(R.id.etContent)).setText("  ");
		// Whitespace alone counts as empty: the input toast is checked at once, without waiting
		// for anything to be sent.
		s.click(weibo.get(), R.id.ok);
		assertEquals(s.str(R.string.weibo_input), ShadowToast.getTextOfLatestToast());

		StringBuilder longText = new StringBuilder();
		// Appends five characters at a time until the length first exceeds MAX_TEXT_LENGTH, so the
		// text ends one to five characters over the limit.
		while (longText.length() <= Weibo.MAX_TEXT_LENGTH) {
			longText.append("hill ");
		}
		((EditText) weibo.get().findViewById(R.id.etContent)).setText(longText);
		s.click(weibo.get(), R.id.ok);
		// The long text is refused while the screen stays open, yet the expired sign-in is still
		// renewed: both toasts appear and row 1's token changes.
		assertTrue(s.until(() -> s.str(R.string.weibo_failed_content_long).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(ShadowToast.showedToast(s.str(R.string.weibo_auto_expires)));
		assertFalse(weibo.get().isFinishing());
		assertNotEquals("old-token", storedToken(1));
	}

	/** Presses share on the photo screen, waits for the GPS-tagged copy and picks the weibo row. */
	private Intent share(ActivityController<Activity> photo, int row) {
		s.click(photo.get(), R.id.ivEdit);
		// The share choice is a dialog that may appear after a delay, so the test polls until the
		// latest one is showing.
		assertTrue(s.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(row);
		Intent share = s.next(WeiboShareActivity.class);
		// The chosen row number travels as wb_type and selects which stored sign-in row
		// storedToken later reads.
		assertEquals(row, share.getIntExtra("wb_type", -1));
		return share;
	}

	/** Writes the text, sends it, checks it was posted and returns the stored sign-in token. */
	private String send(ActivityController<Activity> weibo, String text) {
		((EditText) weibo.get().findViewById(R.id.etContent)).setText(text);
		s.click(weibo.get(), R.id.ok);
		assertTrue(s.until(() -> weibo.get().isFinishing()));
		assertEquals(s.str(R.string.weibo_send_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(weibo.get()).getResultCode());
		return storedToken(0);
	}

	private String storedToken(int type) {
		// Looks up the sign-in row whose _ID equals the share type; moveToFirst fails the test
		// when no row was stored.
		Cursor c = s.host.app.getContentResolver().query(WeiboColumns.CONTENT_URI, null, WeiboColumns._ID + " = " + type, null, null);
		assertTrue(c.moveToFirst());
		String token = c.getString(c.getColumnIndexOrThrow(WeiboColumns.ACCESS_TOKEN));
		c.close();
		return token;
	}
}
