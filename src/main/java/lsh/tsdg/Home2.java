/*
 * Home screen built in code with the same start flow as Home, plus a server config value that can
 * waive the points check and a second flag, biao2, that picks which dialog a refused start shows.
 * onCreate decrements the free-start counter in the lsh.san5 preferences and then stacks start,
 * optional offers and exit buttons in a vertical LinearLayout. A start click extracts data13.zip
 * once, requests points and launches MainActivity when biao is true. Unlike Home, the points
 * callbacks here use the same lsh.san5 counter as onCreate, with a default of 1.
 */
package lsh.tsdg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.hystudio.android.dosbox.MainActivity;

public class Home2 extends Activity implements Runnable, UpdatePointsNotifier {
	public static final int BUFFER_SIZE = 49152;
	public static final String MAGIC_FILE = "dont-delete-00001.bin";
	ProgressDialog progressDialog;

	Button exitButton;
	Button startButton;
	Button offersButton;
	Button about4;
	/**
	 * Config value read in onCreate; whether it equals "yes" or "no" sets biao and biao2 and
	 * decides whether the offers button is shown.
	 */
	String chanshu;

	LinearLayout ll;
	String path = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/lsh.heroes2/files";
	String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	String file = "kof98.zip";
	String assetName = "kof98.mc";
	String filename = path + "/" + file;
	boolean biao = false;
	/**
	 * Only read when biao is false: false shows the insufficient-points message, true shows the
	 * no-connection message. Only the config branch in onCreate changes it.
	 */
	boolean biao2 = true;
	Integer total2 = 0;
	/**
	 * The handler is bound to the main thread, so progressDialog.dismiss and startActivity run there
	 * even when run() is on another thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();

			Intent intent = new Intent();
			intent.setClass(Home2.this, MainActivity.class);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("第一次运行初始化，请稍后...");

		AppConnect.getInstance("YOUR_WAPS_APP_ID", "gfan", this);

		// counter of free starts; while it is positive the game may start
		// without points
		String PREFS_NAME = "lsh.san5";
		SharedPreferences ss = getSharedPreferences(PREFS_NAME, 0);
		// A default of 1 gives one free start: the first creation reads 1, sets biao true and
		// stores 0; the next reads 0, leaves biao false and stores -1.
		int i = ss.getInt("biao", 1);
		Log.i("biao", "init biao:" + i);
		if (i > 0) {
			biao = true;
			Log.i("biao", "init biao222:" + i);
		}

		SharedPreferences.Editor editor = ss.edit();
		editor.putInt("biao", --i);
		editor.commit();

		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);

		exitButton = new Button(this);
		exitButton.setText("退出游戏");
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finalize is called on AppConnect before System.exit ends the process.
				AppConnect.getInstance(Home2.this).finalize();
				System.exit(0);
			}
		});

		startButton = new Button(this);
		startButton.setText("开始游戏");

		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!Home2.this.copyFiles()) {
					return;
				}

				AppConnect.getInstance(Home2.this).getPoints(Home2.this);
				if (!biao) {
					// With biao false, biao2 picks the text: the "yes" and "no" config branches
					// set it false (points message), any other value left it true (connection
					// message).
					if (!biao2) {
						openDialog("您的积分不足，至少需要10的积分，您当前的积分为" + total2
								+ "\n请点击推荐列表获取积分");
					} else {
						openDialog("没有连接服务器，请确定您的手机已经联网。");
					}
				} else {
					Intent intent = new Intent();
					intent.setClass(Home2.this, MainActivity.class);
					AppConnect.getInstance(Home2.this).spendPoints(10,
							Home2.this);

					startActivity(intent);
				}
			}
		});

		offersButton = new Button(this);
		offersButton.setText("推荐列表");

		offersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppConnect.getInstance(Home2.this).showOffers(Home2.this);
			}
		});
		// Start is added first, so the order is start, then offers (only for "no"), then exit.
		ll.addView(startButton);
		// the "gfan" config value decides whether points are required
		chanshu = AppConnect.getInstance(this).getConfig("gfan");
		// "yes" overrides the counter result and sets biao true, so a start can launch without
		// points until a points callback sets biao false again; "no" keeps the points check and
		// shows offers; any other value keeps biao2 true and adds no offers button.
		if (chanshu.equals("yes")) {
			biao = true;
			biao2 = false;
		} else if (chanshu.equals("no")) {
			biao2 = false;
			ll.addView(offersButton);
		} else {
			biao2 = true;
		}

		ll.addView(exitButton);

		// The whole layout is built in code, so it is set only after every addView.
		setContentView(ll);
	}

	private void openDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("显示");
		builder.setMessage(message + "\n");
		builder.setNegativeButton("确定", null);

		builder.show();
	}

	/**
	 * Same as Home: both assets are copied only when filename is absent, and IOException is only
	 * logged, so run() still posts to the handler.
	 */
	private void init() {

		File file0 = new File(storagePath);
		if (!file0.exists()) {
			file0.mkdir();
		}

		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		boolean exists = new File(filename).exists();
		try {
			if (!exists) {
				InputStream is = getResources().getAssets().open(assetName);
				FileOutputStream fos = new FileOutputStream(filename);
				byte[] buffer = new byte[8192];
				int count;

				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();

				InputStream is2 = getResources().getAssets().open("neogeo.zip");
				FileOutputStream fos2 = new FileOutputStream(path + "/"
						+ "neogeo.zip");

				while ((count = is2.read(buffer)) > 0) {
					fos2.write(buffer, 0, count);
				}
				fos2.close();
				is2.close();
			}
		} catch (IOException e) {
			Log.e("em:", e.getMessage());
		}
	}

	/**
	 * Extracts data13.zip under storagePath once, guarded by the copyfile flag; returns false
	 * after showing a dialog when extraction throws.
	 */
	public boolean copyFiles() {

		String PREFS_NAME = "lsh.san5";
		SharedPreferences ss = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// The flag is set to 1 only after the archive extracts without an exception. A failure
		// leaves it unset and returns false, which stops this start; the next start click retries.
		int i = ss.getInt("copyfile", 0);
		if (i != 1) {
			try (InputStream fis = getResources().getAssets().open("data13.zip");
					ZipInputStream zis = new ZipInputStream(
							new BufferedInputStream(fis))) {
				ZipEntry entry;
				byte data[] = new byte[BUFFER_SIZE];

				// unpack the bundled archive into external storage
				while ((entry = zis.getNextEntry()) != null) {

					if (!entry.isDirectory()) {
						String destination = storagePath + File.separator + entry.getName();
						int count;
						try (FileOutputStream fos = new FileOutputStream(destination);
								BufferedOutputStream dest = new BufferedOutputStream(
										fos, BUFFER_SIZE)) {

							// Reads until the end of the current entry; the inner try closes each
							// output file before the next entry.
							while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
								dest.write(data, 0, count);
							}
							dest.flush();
						}

					} else {
						// mkdir makes one level only, so the parent of a directory entry must
						// already exist.
						File f = new File(storagePath + File.separator
								+ entry.getName());
						f.mkdir();
					}
				}

				SharedPreferences.Editor editor = ss.edit();
				editor.putInt("copyfile", 1);
				editor.commit();

			} catch (Exception e) {
				e.printStackTrace();
				openDialog("游戏数据解压失败，请检查存储卡后重试。");
				return false;
			}
		}
		return true;
	}

	@Override
	public void run() {
		// The asset copy finishes before the message that dismisses the dialog and opens
		// MainActivity.
		init();
		handler.sendEmptyMessage(0);

	}

	@Override
	public void getUpdatePoints(String currencyName, int total) {
		total2 = total;
		// The fallback counter here is the lsh.san5 one that onCreate also decrements, so launches
		// and low-balance callbacks draw from one count. After a first launch stored 0, a callback
		// with total 4 reads 0, sets biao false, even after a "yes" config, and stores -1.
		if (total < 10) {
			biao = false;
			String PREFS_NAME = "lsh.san5";
			SharedPreferences ss = getSharedPreferences(PREFS_NAME, 0);

			int i = ss.getInt("biao", 1);
			Log.i("biao", "succe biao:" + i);
			if (i > 0) {
				biao = true;
				Log.i("biao", "succe biao:" + i);
			}

			SharedPreferences.Editor editor = ss.edit();
			editor.putInt("biao", --i);
			editor.commit();
		} else {
			biao = true;
		}
	}

	@Override
	public void getUpdatePointsFailed(String error) {
		// biao2 is left unchanged, so a refused start after a failure still shows the message the
		// config branch chose.
		biao = false;
		String PREFS_NAME = "lsh.san5";
		SharedPreferences ss = getSharedPreferences(PREFS_NAME, 0);

		int i = ss.getInt("biao", 1);
		Log.i("biao", "fail biao:" + i);
		if (i > 0) {
			biao = true;
			Log.i("biao", "fail biao:" + i);
		}

		SharedPreferences.Editor editor = ss.edit();
		editor.putInt("biao", --i);
		editor.commit();

	}
}
