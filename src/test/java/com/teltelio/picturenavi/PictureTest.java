package com.teltelio.picturenavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.teltelio.android.map.R;
import com.teltelio.host.ProgramHost;
import com.teltelio.point.Steps;
import com.teltelio.settings.configs.TeltelioConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
	@Test
	public void explore() throws Exception {
		Steps s = new Steps();
		MediaStand media = MediaStand.install();
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		media.addPhoto(new File(dcim, "beach.jpg"), 39.95, 116.45, 100);
		media.addPhoto(new File(dcim, "park.jpg"), 39.91, 116.41, 200);
		media.addPhoto(new File(dcim, "nogps.jpg"), 0, 0, 300);
		TeltelioConfig.initPreferences(s.host.app);
		TeltelioConfig.getInstance().setLastLong(11640000);
		TeltelioConfig.getInstance().setLastLati(3990000);
		Intent pm = s.fromMain(R.id.tib_picturenavi);
		ActivityController<Activity> main = s.open(pm);
		System.out.println(ProgramHost.describe(main.get()));
		s.click(main.get(), R.id.trPictureNavi);
		Intent pl = s.next(PictureListActivity.class);
		ActivityController<Activity> list = s.open(pl);
		s.host.settle(1000);
		System.out.println(ProgramHost.describe(list.get()));
		ListView lv = ((ListActivity) list.get()).getListView();
		s.pick(lv, 1);
		Intent pi = s.next(PictureInfoActivity.class);
		System.out.println(pi.getExtras());
		ActivityController<Activity> info = s.open(pi);
		s.host.settle(1000);
		System.out.println(ProgramHost.describe(info.get()));
		s.click(info.get(), R.id.ivExploreMap);
		System.out.println(s.next(2000).getExtras());
		s.click(info.get(), R.id.btnNavi);
		Intent nv = s.next(2000);
		System.out.println(nv.getComponent() + " " + nv.getExtras());
		s.click(info.get(), R.id.ivThumbnail);
		Intent view = s.next(2000);
		System.out.println(view);
		s.click(info.get(), R.id.ivEdit);
		s.host.settle(1500);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dlg " + dlg + " " + java.util.Arrays.toString(new File(TeltelioConfig.PATH_GOU).list()));
		if (dlg != null) {
			shadowOf(dlg).clickOnItem(0);
			Intent wb = s.next(2000);
			System.out.println(wb.getComponent() + " " + wb.getExtras());
			ActivityController<Activity> share = s.open(wb);
			System.out.println(ProgramHost.describe(share.get()));
			s.click(share.get(), R.id.ok);
			s.host.settle(800);
			System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " fin " + share.get().isFinishing());
		}
		s.click(info.get(), R.id.ivDelete);
		Intent del = s.next(2000);
		s.answer(info, del, Activity.RESULT_OK, null);
		System.out.println("fin " + info.get().isFinishing() + " exists " + new File(dcim, "park.jpg").exists() + " " + shadowOf(info.get()).getResultIntent().getExtras());
		list.pause().resume();
		s.host.settle(500);
		System.out.println(ProgramHost.describe(list.get()));
		System.out.println(ProgramHost.describe(main.get()));

		File shared = new File(TeltelioConfig.PATH_GOU, "SharedPictures");
		MediaStand.writeJpeg(new File(shared, "friend.jpg"), 0xff00ff00);
		main.pause().resume();
		s.click(main.get(), R.id.trPrivatePic);
		Intent pp = s.next(PrivatePictureListActivity.class);
		ActivityController<Activity> priv = s.open(pp);
		s.host.settle(1000);
		System.out.println(ProgramHost.describe(priv.get()));
		s.pick(((ListActivity) priv.get()).getListView(), 0);
		Intent pi2 = s.next(PictureInfoActivity.class);
		System.out.println(pi2.getExtras());
		ActivityController<Activity> info2 = s.open(pi2);
		s.host.settle(1000);
		System.out.println(ProgramHost.describe(info2.get()));
	}
}
