/*
 * Drives the picture screens end to end under Robolectric. Each test seeds photos through
 * MediaStand, whose images table lives in an in-memory SQLite database and whose photos are JPEG
 * files under DCIM, or writes JPEGs straight into the shared pictures folder. It then walks the
 * screens with Steps, which opens activities from intents, clicks views and hands results back to
 * the caller. The usual path runs from the main screen to a picture list, then to
 * PictureInfoActivity, then on to the map, navigation, the viewer or the delete confirmation.
 * JUnit builds a new instance for each test method, so every test gets its own Steps and a freshly
 * installed, empty media store.
 */
package com.teltelio.picturenavi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltelio.android.map.ExploreMapActivity;
import com.teltelio.host.ProgramHost;
import com.teltelio.android.map.NavigateMapActivity;
import com.teltelio.android.map.R;
import com.teltelio.android.parcel.POIParcel;
import com.teltelio.gowhere.ClearRecordActivity;
import com.teltelio.point.Steps;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
	private final Steps s = new Steps();
	/**
	 * install sets a gray 96x72 stub thumbnail and registers the provider under the authority
	 * "media". Its onCreate creates a new in-memory database, so the images and thumbnails tables
	 * start empty.
	 */
	private final MediaStand media = MediaStand.install();
	private final File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");

	/** The geotagged photos are counted and listed newest first with distance and direction; one opens. */
	@Test
	public void listGeotaggedPhotosAndOpenOne() throws IOException {
		// addPhoto returns the SQLite row id. The later asserts compare it with the ids the list
		// passes to the photo screen.
		long beach = media.addPhoto(new File(dcim, "i1beach.jpg"), 39.95, 116.45, 100);
		long park = media.addPhoto(new File(dcim, "i1park.jpg"), 39.91, 116.41, 200);
		// The photo at 0, 0 has no place. The count of 2 asserted below shows that it is neither
		// counted nor listed.
		media.addPhoto(new File(dcim, "i1plain.jpg"), 0, 0, 300);
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_picturenavi));
		assertEquals(count(2), ProgramHost.text(main.get(), R.id.tvPictureNaviMsg));
		s.click(main.get(), R.id.trPictureNavi);
		ActivityController<Activity> list = s.open(s.next(PictureListActivity.class));
		ListView rows = ((ListActivity) list.get()).getListView();
		// Polls settle(20) up to 250 times until exactly the two geotagged rows are present.
		assertTrue(s.until(() -> rows.getAdapter().getCount() == 2));
		// The list is newest first by date_added: park (200) is at position 0 and beach (100) is
		// at position 1.
		assertEquals(0, s.find(rows, "i1park"));
		assertEquals(1, s.find(rows, "i1beach"));
		View row = rows.getAdapter().getView(1, null, rows);
		// Distance text is digits with an optional fraction followed by m or km, such as 850m or
		// 4.3km.
		assertTrue(((TextView) row.findViewById(R.id.tvDistance)).getText().toString().matches("\\d+(\\.\\d+)?k?m"));
		assertTrue(((TextView) row.findViewById(R.id.tvDirection)).getText().length() > 0);

		s.pick(rows, 1);
		Intent info = s.next(PictureInfoActivity.class);
		// The photo screen gets the ids of all listed photos in list order, plus the picked
		// position. This lets it step between them.
		assertArrayEquals(new long[] { park, beach }, info.getLongArrayExtra("Parcelable"));
		assertEquals(1, info.getIntExtra("position", -1));
		// The local open waits until the photo's name is shown.
		ActivityController<Activity> photo = open(info);
		assertEquals("i1beach", ProgramHost.text(photo.get(), R.id.tvPicName));
		assertNotNull(((ImageView) photo.get().findViewById(R.id.ivThumbnail)).getDrawable());
		assertEquals(View.VISIBLE, photo.get().findViewById(R.id.btnNavi).getVisibility());
	}

	/** A photo taken while the empty list was left shows up in the list when it comes back. */
	@Test
	public void emptyListShowsPhotoTakenMeanwhile() throws IOException {
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_picturenavi));
		s.click(main.get(), R.id.trPictureNavi);
		ActivityController<Activity> list = s.open(s.next(PictureListActivity.class));
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.tvPrompt).getVisibility());
		// The photo is added while the empty list is open. Steps.back then pauses, stops, restarts
		// and resumes the list, and the new row must appear without reopening the screen.
		media.addPhoto(new File(dcim, "i1later.jpg"), 39.95, 116.45, 100);
		s.back(list);
		ListView rows = ((ListActivity) list.get()).getListView();
		assertEquals(0, s.find(rows, "i1later"));
		assertEquals(View.VISIBLE, rows.getVisibility());
		assertEquals(View.GONE, list.get().findViewById(R.id.tvPrompt).getVisibility());
	}

	/** A photo gone from the media store by the time it opens shows no name and no place, and can still be closed by delete. */
	@Test
	public void openPhotoGoneFromMediaStore() throws IOException {
		long gone = media.addPhoto(new File(dcim, "i1gone.jpg"), 39.93, 116.43, 100);
		// EXTERNAL_CONTENT_URI ends in "media", not a number, so MediaStand.where leaves the
		// selection as given. Only the row is deleted, and the JPEG file stays on disk.
		s.host.app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id = " + gone, null);
		// This uses s.open, not the local open, because the name of a missing photo never becomes
		// non-empty and that wait would fail.
		ActivityController<Activity> photo = s.open(info(gone));
		// Calls isShowing on the latest dialog, so the screen must have shown one. The wait ends
		// once that dialog is dismissed.
		assertTrue(s.until(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals("", ProgramHost.text(photo.get(), R.id.tvPicName));
		assertEquals(View.INVISIBLE, photo.get().findViewById(R.id.btnNavi).getVisibility());
		s.click(photo.get(), R.id.ivThumbnail);
		s.click(photo.get(), R.id.ivDelete);
		// press opens the confirmation, clicks Yes and delivers its result to the photo screen.
		// The screen must then finish.
		s.press(photo, s.next(ClearRecordActivity.class), R.id.btnYes);
		assertTrue(photo.get().isFinishing());
	}

	/** The photo's place is shown on the map, navigated to (confirming a running track navigation), or the photo viewed. */
	@Test
	public void viewOrNavigateToPhotoPlace() throws IOException {
		long tower = media.addPhoto(new File(dcim, "i2tower.jpg"), 39.93, 116.43, 100);
		ActivityController<Activity> photo = open(info(tower));
		s.click(photo.get(), R.id.ivExploreMap);
		Intent map = s.next(ExploreMapActivity.class);
		assertTrue(map.getBooleanExtra("is_pic_navi", false));
		POIParcel place = map.getParcelableExtra("Parcelable");
		assertEquals("i2tower", place.getName());
		// Coordinates are degrees times 100000: longitude 116.43 becomes CX 11643000 and latitude
		// 39.93 becomes CY 3993000.
		assertEquals(11643000, place.getCX());
		assertEquals(3993000, place.getCY());

		s.click(photo.get(), R.id.btnNavi);
		assertEquals(11643000, ((POIParcel) s.next(NavigateMapActivity.class).getParcelableExtra("Parcelable")).getCX());
		s.click(photo.get(), R.id.ivThumbnail);
		Intent view = s.next(2000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(Uri.fromFile(new File(dcim, "i2tower.jpg")), view.getData());

		// With a track navigation running, Navi first asks for confirmation. Yes then clears the
		// state and starts navigation to the photo.
		TeltelioConfig.getInstance().setTrackNavigateState(true);
		s.click(photo.get(), R.id.btnNavi);
		s.press(photo, s.next(ClearRecordActivity.class), R.id.btnYes);
		assertEquals("i2tower", ((POIParcel) s.next(NavigateMapActivity.class).getParcelableExtra("Parcelable")).getName());
		assertFalse(TeltelioConfig.getInstance().getTrackNavigateState());
	}

	/** A photo is deleted (file and media row); the list and the main screen's count follow. */
	@Test
	public void deletePhoto() throws IOException {
		media.addPhoto(new File(dcim, "i3old.jpg"), 39.92, 116.42, 100);
		media.addPhoto(new File(dcim, "i3new.jpg"), 39.94, 116.44, 200);
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_picturenavi));
		assertEquals(count(2), ProgramHost.text(main.get(), R.id.tvPictureNaviMsg));
		s.click(main.get(), R.id.trPictureNavi);
		ActivityController<Activity> list = s.open(s.next(PictureListActivity.class));
		ListView rows = ((ListActivity) list.get()).getListView();
		// The row is found by its text rather than a fixed position, so it does not depend on list
		// order.
		s.pick(rows, s.find(rows, "i3new"));
		Intent info = s.next(PictureInfoActivity.class);
		ActivityController<Activity> photo = open(info);
		s.click(photo.get(), R.id.ivDelete);
		s.press(photo, s.next(ClearRecordActivity.class), R.id.btnYes);
		assertTrue(photo.get().isFinishing());
		assertFalse(new File(dcim, "i3new.jpg").exists());
		// Queries through the resolver into MediaStand.query, checking that the media row is gone
		// as well as the file.
		Cursor c = s.host.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_display_name = 'i3new.jpg'", null, null);
		assertEquals(0, c.getCount());
		c.close();

		// Restarting the list after the photo screen closes must drop the deleted row. The main
		// screen's count must drop to 1 as well.
		s.back(list);
		assertTrue(s.until(() -> rows.getAdapter().getCount() == 1));
		assertEquals(0, s.find(rows, "i3old"));
		assertTrue(s.until(() -> count(1).equals(ProgramHost.text(main.get(), R.id.tvPictureNaviMsg))));
	}

	/** The shared pictures folder is counted and browsed; a picture's place comes from its GPS data. */
	@Test
	public void browseSharedPicturesFolder() throws IOException {
		File shared = new File(TeltelioConfig.PATH_GOU, s.str(R.string.picture_from_share));
		// The GPS Exif tags hold degrees, minutes and milli-arcseconds. For example, 39.92 rounds
		// to 143712000 ms and is written as 39/1,55/1,12000/1000, which is 39°55'12". The
		// hemisphere refs are always N and E.
		MediaStand.writeGpsJpeg(new File(shared, "i5friend.jpg"), 39.92, 116.42);
		// This picture has no GPS data, yet it must still be listed.
		MediaStand.writeJpeg(new File(shared, "i5note.jpg"), 0xffff0000);
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_picturenavi));
		// The expected count uses however many files the folder holds, not a fixed 2.
		assertEquals(count(shared.list().length), ProgramHost.text(main.get(), R.id.tvPrivatePicMsg));
		s.click(main.get(), R.id.trPrivatePic);
		ActivityController<Activity> list = s.open(s.next(PrivatePictureListActivity.class));
		ListView rows = ((ListActivity) list.get()).getListView();
		int friend = s.find(rows, "i5friend");
		assertTrue(s.find(rows, "i5note") >= 0);
		TextView distance = (TextView) rows.getAdapter().getView(friend, null, rows).findViewById(R.id.tvDistance);
		// The distance text may not be filled in when the row is first built, so the test waits
		// for it.
		assertTrue(s.until(() -> distance.getText().toString().matches("\\d+(\\.\\d+)?k?m")));

		s.pick(rows, friend);
		Intent info = s.next(PictureInfoActivity.class);
		assertTrue(info.getBooleanExtra("from_share", false));
		ActivityController<Activity> photo = open(info);
		assertEquals("i5friend", ProgramHost.text(photo.get(), R.id.tvPicName));
		assertEquals(View.GONE, photo.get().findViewById(R.id.ivEdit).getVisibility());
		s.click(photo.get(), R.id.ivExploreMap);
		POIParcel place = s.next(ExploreMapActivity.class).getParcelableExtra("Parcelable");
		// The Exif round trip rounds to milli-arcseconds, so a delta of 1 unit is allowed.
		assertEquals(11642000, place.getCX(), 1);
		assertEquals(3992000, place.getCY(), 1);

		s.click(photo.get(), R.id.ivDelete);
		s.press(photo, s.next(ClearRecordActivity.class), R.id.btnYes);
		// The photo screen was started by the list. Its result goes back to the list, which must
		// then drop the deleted picture.
		s.done(list, info, photo.get());
		assertFalse(new File(shared, "i5friend.jpg").exists());
		assertTrue(s.gone(rows, "i5friend"));
	}

	/** A full list's thumbnails stay drawable on its rows when the thumbnail cache is full and drops older ones. */
	@Test
	@Config(qualifiers = "xxxhdpi")
	public void thumbnailsStayDrawableWhenCacheIsFull() throws IOException {
		// As in a new process: no list left open by an earlier test holds the loader or the cache.
		ThreadPool.unInit();
		// Both unInit calls run before any photo or screen exists, so the loader and cache start
		// empty.
		BitmapCache.unInit();
		for (int i = 0; i < 6; i++) {
			// Six photos with latitudes 39.90 to 39.95 and date_added 100 to 105.
			media.addPhoto(new File(dcim, "i6photo" + i + ".jpg"), 39.9 + i / 100.0, 116.4, 100 + i);
		}
		ActivityController<Activity> main = s.open(s.fromMain(R.id.tib_picturenavi));
		s.click(main.get(), R.id.trPictureNavi);
		ActivityController<Activity> list = s.open(s.next(PictureListActivity.class));
		ListView rows = ((ListActivity) list.get()).getListView();
		assertTrue(s.until(() -> rows.getAdapter().getCount() == 6));
		// A row counts as loaded once its bitmap is no longer this very placeholder instance. The
		// check compares by identity.
		Bitmap placeholder = ((BitmapDrawable) list.get().getResources().getDrawable(R.drawable.load_image)).getBitmap();
		ImageView[] pictures = new ImageView[6];
		for (int i = 0; i < 6; i++) {
			// A null convertView makes the adapter build a new row for each position, so all six
			// views are kept alive together.
			pictures[i] = (ImageView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.ivPicture);
		}
		assertTrue(s.until(() -> {
			for (ImageView picture : pictures) {
				if (((BitmapDrawable) picture.getDrawable()).getBitmap() == placeholder) {
					return false;
				}
			}
			return true;
		}));
		// A thumbnail the cache has dropped must not be recycled while a row still draws it.
		for (ImageView picture : pictures) {
			assertFalse(((BitmapDrawable) picture.getDrawable()).getBitmap().isRecycled());
		}
	}

	/** Loading pictures from their files, for the list and for the photo screen, leaves no file open. */
	@Test
	public void pictureLoadsLeaveNoFileOpen() throws IOException {
		File note = new File(dcim, "i7note.jpg");
		MediaStand.writeJpeg(note, 0xff00ff00);
		Bitmap def = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		// Counts this process's open descriptors through /proc/self/fd, which exists only on
		// Linux.
		int before = new File("/proc/self/fd").list().length;
		// 50 rounds of 2 loads make 100 file reads. A leak of one descriptor per load would raise
		// the count by about 100, well past the allowed 20.
		for (int i = 0; i < 50; i++) {
			assertNotNull(PictureFactory.getImageInfo(s.host.app, note.getPath(), def));
			assertNotNull(PictureFactory.getImageInfo(s.host.app, note.getPath(), 480, 800));
		}
		assertTrue(new File("/proc/self/fd").list().length - before < 20);
	}

	/** The photo screen as the picture list opens it for the photo with the given media id. */
	private Intent info(long id) {
		// Builds the intent the list would send for a one-photo list: an id array with a single
		// entry, at position 0.
		return new Intent(s.host.app, PictureInfoActivity.class).putExtra("Parcelable", new long[] { id }).putExtra("position", 0);
	}

	/** Opens the photo screen and waits for it to load the photo. */
	private ActivityController<Activity> open(Intent info) {
		ActivityController<Activity> photo = s.open(info);
		// Waits for a non-empty name. This can only succeed when the photo's media row exists.
		assertTrue(s.until(() -> ProgramHost.text(photo.get(), R.id.tvPicName).length() > 0));
		return photo;
	}

	private String count(int n) {
		// Formats n with the app's picture_count_format string, the same way the main screen's
		// messages are checked.
		return String.format(s.str(R.string.picture_count_format), n);
	}
}
