/*
 * Home screen that lets the user start MainActivity only while a free-start counter is positive or
 * the AppConnect points balance is at least 10. A start click first unpacks the bundled data13.zip
 * into external storage once (copyFiles), then requests points and reads the shared biao flag,
 * which onCreate and both points callbacks write. onCreate decrements a counter in the lsh.san5
 * preferences on each creation, while the points callbacks decrement a separate counter in the
 * lsh.heroes2 preferences. run() copies two more assets and then goes through the handler to
 * MainActivity.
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

public class Home extends Activity implements Runnable, UpdatePointsNotifier {
	/**
	 * 48 KiB, used both as the read buffer and as the BufferedOutputStream size in copyFiles.
	 */
	public static final int BUFFER_SIZE = 49152;
	public static final String MAGIC_FILE = "dont-delete-00001.bin";
	ProgressDialog progressDialog;
	Button exitButton;
	Button startButton;
	Button offersButton;
	Button about4;

	String path = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/lsh.heroes2/files";
	String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	String file = "kof98.zip";
	String assetName = "kof98.mc";
	String filename = path + "/" + file;
	/**
	 * Start gate read by the start button: true launches MainActivity and asks for a 10-point
	 * spend, false shows the insufficient-points dialog.
	 */
	boolean biao = false;

	/**
	 * Last balance reported by getUpdatePoints, shown in the insufficient-points message; it stays
	 * 0 until a callback arrives.
	 */
	Integer total2 = 0;
	/**
	 * Receives the empty message posted at the end of run() and depends on progressDialog, which
	 * onCreate creates.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();

			Intent intent = new Intent();
			intent.setClass(Home.this, MainActivity.class);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main2);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("第一次运行初始化，请稍后...");

		exitButton = findViewById(R.id.about);
		exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.exit(0);
			}
		});

		startButton = findViewById(R.id.about2);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// copyFiles has already shown its own failure dialog, so the click ends here
				// without asking for points.
				if (!Home.this.copyFiles()) {
					return;
				}

				AppConnect.getInstance(Home.this).getPoints(Home.this);
				// biao is tested as it stands when getPoints returns; a points callback that
				// arrives later only affects the next click.
				if (!biao) {

					openDialog("您的积分不足，至少需要10的积分，您当前的积分为" + total2
							+ "\n请点击推荐列表获取积分");

				} else {
					Intent intent = new Intent();
					intent.setClass(Home.this, MainActivity.class);
					// The spend is requested and MainActivity started in the same click, without
					// waiting for the spend result.
					AppConnect.getInstance(Home.this).spendPoints(10,
							Home.this);

					startActivity(intent);
				}
			}
		});

		offersButton = findViewById(R.id.about3);
		offersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppConnect.getInstance(Home.this).showOffers(Home.this);
			}
		});

		AppConnect.getInstance("YOUR_WAPS_APP_ID", "gfan", this);

		// counter of free starts; while it is positive the game may start
		// without points
		String PREFS_NAME = "lsh.san5";
		SharedPreferences ss = getSharedPreferences(PREFS_NAME, 0);
		// The default is 2 and the value is decremented on every creation, positive or not: first
		// creation reads 2 (biao true, stores 1), second reads 1 (true, stores 0), third reads 0
		// (false, stores -1), and later ones keep going negative.
		int i = ss.getInt("biao", 2);
		Log.i("biao", "init biao:" + i);
		if (i > 0) {
			biao = true;
			Log.i("biao", "init biao222:" + i);
		}

		SharedPreferences.Editor editor = ss.edit();
		editor.putInt("biao", --i);
		editor.commit();
	}

	private void openDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("显示");
		builder.setMessage(message + "\n");
		builder.setNegativeButton("确定", null);

		builder.show();
	}

	/**
	 * Copies asset assetName to filename and neogeo.zip next to it, both only when filename is
	 * absent, so once that first file exists both copies are skipped. An IOException is logged and
	 * swallowed, so run() still continues to the handler.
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

				// read returns -1 at end of stream, which the > 0 test stops on; the same buffer
				// is reused for the second asset.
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
	 * Returns true at once when the copyfile flag is already 1, otherwise extracts the archive
	 * first; each entry name is appended to storagePath, so the archive's folder layout is
	 * recreated under the storage root.
	 */
	public boolean copyFiles() {

		String PREFS_NAME = "lsh.san5";
		SharedPreferences ss = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// The flag becomes 1 only after every entry is extracted without an exception. Any failure
		// leaves it unset and returns false, which stops this start; the next start click retries the
		// whole archive.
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

							// zis.read returns -1 at the end of the current entry, not of the
							// whole archive, so this loop copies one file and the inner try closes
							// it before getNextEntry moves on.
							while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
								dest.write(data, 0, count);
							}
							dest.flush();
						}

					} else {
						// mkdir creates only the last level, so a directory entry needs its parent
						// to exist already, for example from an earlier entry.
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
		// init runs first so the asset files exist before the handler opens MainActivity; the
		// message carries no data.
		init();
		handler.sendEmptyMessage(0);

	}

	@Override
	public void getUpdatePoints(String currencyName, int total) {
		total2 = total;

		// A balance of 10 or more opens the gate and leaves the counter alone. Below 10 the gate
		// falls back to the lsh.heroes2 counter: with total 7 and a stored 2, biao becomes true
		// and 1 is stored; the next such callback reads 1, still true, stores 0; the one after
		// reads 0 and sets biao false.
		if (total < 10) {
			biao = false;
			String PREFS_NAME = "lsh.heroes2";
			SharedPreferences ss = getSharedPreferences(PREFS_NAME, 0);

			int i = ss.getInt("biao", 2);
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
		// A failed query uses the same lsh.heroes2 counter as the low-balance branch, so each
		// failure also uses up one free start.
		biao = false;
		String PREFS_NAME = "lsh.heroes2";
		SharedPreferences ss = getSharedPreferences(PREFS_NAME, 0);

		int i = ss.getInt("biao", 2);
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
