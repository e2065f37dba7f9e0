package com.aldelin.sgcp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.android.activity.LaunchActivity;
import com.aldelin.sgcp.android.activity.LockSetupActivity;
import com.aldelin.sgcp.stubserver.AppServer;
import com.aldelin.sgcp.util.ClickGuard;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app under Robolectric as a user would: starts activities that the app starts, plays
 * steps (type, click, menu, pattern, back, wait) and reports what the screen shows.
 */
public class AppDriver {

	/** The device's microphone: silence, delivered as fast as a 44.1 kHz device delivers it. */
	public static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			try {
				Thread.sleep(size * 1000L / 44100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	};

	private static AppServer server;
	/** One external storage for the whole run, as StoragePaths keeps the root it first sees. */
	private static Path storage;

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The intent each activity was started with for a result, to hand its result back when it finishes. */
	private final Map<Activity, Intent> resultRequests = new HashMap<>();
	/** Finishing activities already paused because they started another, as Android pauses them first. */
	private final Set<Activity> paused = new HashSet<>();
	private final PrintStream out;
	private String lastToast;
	private int startId;
	private Bitmap frame;

	public AppDriver(PrintStream out) {
		this.out = out;
		if (server == null) {
			try {
				server = AppServer.start();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		try {
			if (storage == null) {
				storage = Files.createTempDirectory("sdcard");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// A device that the user touches is in touch mode: focus stays off views that a touch doesn't focus.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(storage);
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("LoginActivity", 0).edit()
				.putString("host", "127.0.0.1").putInt("port", server.port()).commit();
	}

	public static AppServer server() {
		return server;
	}

	/** A first login on a known device (its guidance pages seen): the form, then the gesture set-up. */
	public AppDriver logIn(String account, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("LaunchActivity", 0).edit()
				.putBoolean("firstRun", false).commit();
		launch(LaunchActivity.class);
		// ClickGuard keeps the last tap in statics, which outlive a test: a tap on no view starts afresh.
		ClickGuard.isFastClick(new View(activity()));
		step("type accounts " + account);
		step("type password " + password);
		step("click privacy_agreement");
		step("click sign_in_button");
		for (int i = 0; i < 40 && !(activity() instanceof LockSetupActivity); i++) {
			waitFor(250);
		}
		step("pattern lock_setup_pattern 01258");
		step("pattern lock_setup_pattern 01258");
		return this;
	}

	public AppDriver launch(Class<? extends Activity> launcher) {
		stack.push(Robolectric.buildActivity(launcher).setup());
		settle();
		return this;
	}

	public Activity activity() {
		return stack.peek().get();
	}

	/** Runs the main looper and follows started and finished activities until nothing changes. */
	public void settle() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The device's alarm clock: an alarm that has come due starts what it names.
			ShadowAlarmManager alarms = shadowOf(
					(AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
			if (due != null && due.triggerAtTime <= System.currentTimeMillis()) {
				alarms.fireAlarm(due);
				continue;
			}
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null) {
				startService(service);
				continue;
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				if (next.getComponent() == null) {
					if ((MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())
							|| MediaStore.ACTION_VIDEO_CAPTURE.equals(next.getAction())) && !stack.isEmpty()) {
						capture(next);
					} else if (Intent.ACTION_PICK.equals(next.getAction())
							&& MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(next.getData()) && !stack.isEmpty()) {
						// The device's album: the user picks its newest picture.
						answer(next, new Intent().setData(Uri.withAppendedPath(next.getData(), "0")));
						out.println("  (album: newest picture picked)");
					} else {
						out.println("  (outside the app: " + next.getAction() + ")");
					}
					continue;
				}
				try {
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class);
					Intent request = null;
					if (!stack.isEmpty()) {
						ShadowActivity starter = shadowOf(activity());
						while (starter.peekNextStartedActivityForResult() != null && request == null) {
							IntentForResult started = starter.getNextStartedActivityForResult();
							if (started.intent.filterEquals(next) && started.requestCode >= 0) {
								request = started.intent;
							}
						}
						if (!activity().isFinishing()) {
							stack.peek().pause().stop();
						} else if (paused.add(activity())) {
							stack.peek().pause();
						}
					}
					stack.push(Robolectric.buildActivity(cls, next).setup());
					if (request != null) {
						resultRequests.put(activity(), request);
					}
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				continue;
			}
			if (stack.size() > 0 && activity().isFinishing()) {
				ActivityController<? extends Activity> top = stack.pop();
				Activity finished = (paused.remove(top.get()) ? top : top.pause()).stop().destroy().get();
				Intent request = resultRequests.remove(finished);
				if (request != null && !stack.isEmpty()) {
					shadowOf(activity()).receiveResult(request, shadowOf(finished).getResultCode(),
							shadowOf(finished).getResultIntent());
				}
				if (!stack.isEmpty()) {
					if (activity().isFinishing()) {
						continue;
					}
					stack.peek().restart().resume();
				}
				continue;
			}
			break;
		}
	}

	/**
	 * The device's camera: writes a photo, or a clip, where the app asked for it and answers RESULT_OK.
	 * It can't encode video: a clip is an MP4 file type box with no frames.
	 */
	private void capture(Intent capture) {
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		boolean video = MediaStore.ACTION_VIDEO_CAPTURE.equals(capture.getAction());
		try (OutputStream stream = activity().getContentResolver().openOutputStream(output)) {
			if (video) {
				stream.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
						'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
			} else {
				picture(Color.rgb(70, 130, 180), stream);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.println("  (camera: " + (video ? "clip" : "photo") + " taken into " + output + ")");
		answer(capture, null);
	}

	/** Answers RESULT_OK with this data to the request that the top screen made. */
	private void answer(Intent request, Intent data) {
		IntentForResult started;
		while ((started = shadowOf(activity()).getNextStartedActivityForResult()) != null) {
			if (started.intent.filterEquals(request)) {
				shadowOf(activity()).receiveResult(started.intent, Activity.RESULT_OK, data);
				return;
			}
		}
	}

	/** Writes a small picture of one colour as PNG. */
	public static void picture(int color, OutputStream stream) {
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
	}

	/** The device's media store: lists the pictures in DCIM of the device's storage, newest first. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/** All pictures, or the one that an item address (its place in the list) names. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_TAKEN});
			List<Path> pictures = new ArrayList<>();
			try (Stream<Path> files = Files.walk(storage.resolve("DCIM"))) {
				files.filter(f -> f.toString().matches("(?i).*\\.(png|jpe?g)$"))
						.sorted(Comparator.comparing((Path f) -> f.toFile().lastModified()).reversed())
						.forEach(pictures::add);
			} catch (IOException e) {
				// No DCIM folder: an empty gallery.
			}
			String item = uri.getLastPathSegment();
			for (int i = 0; i < pictures.size(); i++) {
				Path f = pictures.get(i);
				if (!item.matches("\\d+") || Integer.parseInt(item) == i) {
					cursor.addRow(new Object[] {i, f.toString(),
							f.toString().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg",
							f.toFile().lastModified()});
				}
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Creates the service on its first start, then delivers each start command, as Android does. */
	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	public void waitFor(long millis) {
		for (long t = 0; t < millis; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawFrame();
			settle();
		}
	}

	/** Waits up to ten seconds for the screen to come to the front; true when it did. */
	public boolean waitForScreen(Class<? extends Activity> screen) {
		for (int i = 0; i < 200 && !screen.isInstance(activity()); i++) {
			waitFor(50);
		}
		return screen.isInstance(activity());
	}

	/** Draws the screen once, as each display frame does, so scrolls and drawer slides move on. */
	private void drawFrame() {
		View decor = activity().getWindow().getDecorView();
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
				frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			}
			decor.draw(new Canvas(frame));
		}
	}

	/**
	 * One step: type ID TEXT | click ID-or-text (a list row: its item click) | hold ID-or-text (a long press) |
	 * menu ID | pick SPINNER TEXT |
	 * swipe (pager to its next page) | touch ID FX FY (at that fraction of the view) | tap (the screen's
	 * centre) | pattern ID CELLS | back | wait MS.
	 */
	public void step(String line) {
		String[] parts = line.trim().split("\\s+", 3);
		String verb = parts[0];
		switch (verb) {
			case "type":
				View field = find(parts[1]);
				(field instanceof EditText ? (EditText) field : find(field, EditText.class))
						.setText(parts.length > 2 ? parts[2] : "");
				break;
			case "click":
				View view = find(line.trim().substring(6).trim());
				View inner = clickable(view);
				View target = inner != null ? inner : view;
				while (!target.hasOnClickListeners() && !(target instanceof CompoundButton && target.isClickable())
						&& target.getParent() instanceof View
						&& !(target.getParent() instanceof AdapterView)) {
					target = (View) target.getParent();
				}
				AdapterView<?> list = enclosing(view);
				if (!target.hasOnClickListeners() && list != null && list.getOnItemClickListener() == null
						&& clickable(target) != null && !(clickable(target) instanceof CompoundButton)) {
					target = clickable(target);   // a row that only its button answers (a grid cell's icon)
				}
				if (target.hasOnClickListeners() || target instanceof CompoundButton && target.isClickable()) {
					target.performClick();
				} else if (list != null) {
					int position = list.getPositionForView(view);
					View row = list.getChildAt(position - list.getFirstVisiblePosition());
					list.performItemClick(row, position, list.getItemIdAtPosition(position));
				} else if (!view.performClick()) {
					view.callOnClick();
				}
				break;
			case "hold":
				View held = find(line.trim().substring(5).trim());
				AdapterView<?> heldList = enclosing(held);
				if (heldList == null || heldList.getOnItemLongClickListener() == null) {
					held.performLongClick();
				} else {
					int at = heldList.getPositionForView(held);
					heldList.getOnItemLongClickListener().onItemLongClick(heldList,
							heldList.getChildAt(at - heldList.getFirstVisiblePosition()), at, heldList.getItemIdAtPosition(at));
				}
				break;
			case "menu":
				shadowOf(activity()).clickMenuItem(id(parts[1]));
				break;
			case "swipe":
				ViewPager pager = find(activity().getWindow().getDecorView(), ViewPager.class);
				pager.setCurrentItem(pager.getCurrentItem() + 1);
				break;
			case "touch":
				View touched = find(parts[1]);
				String[] at = parts[2].split("\\s+");
				float x = Float.parseFloat(at[0]) * touched.getWidth();
				float y = Float.parseFloat(at[1]) * touched.getHeight();
				long time = SystemClock.uptimeMillis();
				touched.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
				touched.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
				break;
			case "tap":
				View decor = activity().getWindow().getDecorView();
				long now = SystemClock.uptimeMillis();
				decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, decor.getWidth() / 2f, decor.getHeight() / 2f, 0));
				decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, decor.getWidth() / 2f, decor.getHeight() / 2f, 0));
				break;
			case "pattern":
				drawPattern(find(parts[1]), parts[2]);
				break;
			case "back":
				// The BACK key, down and up, to the window in front (a showing popup, the newest dialog, the activity).
				View front = roots().get(0).getRootView();
				front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				break;
			case "pick":
				Spinner spinner = (Spinner) find(parts[1]);
				for (int i = 0; i < spinner.getCount(); i++) {
					View item = spinner.getAdapter().getView(i, null, spinner);
					TextView label = item instanceof TextView ? (TextView) item : find(item, TextView.class);
					if (parts[2].equals(String.valueOf(spinner.getItemAtPosition(i)))
							|| label != null && parts[2].equals(label.getText().toString())) {
						spinner.setSelection(i);
					}
				}
				break;
			case "wait":
				waitFor(Long.parseLong(parts[1]));
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + line);
		}
		waitFor(300);
	}

	private int id(String name) {
		int id = activity().getResources().getIdentifier(name, "id", activity().getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("no view id " + name);
		}
		return id;
	}

	/** A view of the showing dialog or the activity, by id name or else by its text. */
	public View find(String idOrText) {
		for (View root : roots()) {
			int id = activity().getResources().getIdentifier(idOrText, "id", activity().getPackageName());
			View view = id == 0 ? null : root.findViewById(id);
			if (view == null) {
				view = findByText(root, idOrText);
			}
			if (view != null) {
				return view;
			}
		}
		throw new IllegalArgumentException("nothing on screen named " + idOrText + "\n" + screen());
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			roots.add(popup.getContentView());
		}
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			if (dialog.isShowing() && dialog.getWindow() != null) {
				roots.add(dialog.getWindow().getDecorView());
			}
		}
		roots.add(activity().getWindow().getDecorView());
		return roots;
	}

	/** The list or grid the view is a row of, or null. */
	private static AdapterView<?> enclosing(View view) {
		for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
			if (parent instanceof AdapterView) {
				return (AdapterView<?>) parent;
			}
		}
		return null;
	}

	/** The view itself or its first inner view that listens for clicks (an InputView's field), or null. */
	private static View clickable(View view) {
		if (view.hasOnClickListeners() || view instanceof CompoundButton && view.isClickable()) {
			return view;
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = clickable(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view of this type in the tree, depth first, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Every view of this type in the tree, depth first. */
	public static <T extends View> void collect(View view, Class<T> type, List<T> into) {
		if (type.isInstance(view)) {
			into.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, into);
			}
		}
	}

	/** The first shown view showing exactly this text, depth first, or null. */
	public static View findByText(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Drags through the cells of a 3x3 grid view; CELLS are digits row*3+col. */
	private void drawPattern(View view, String cells) {
		long time = SystemClock.uptimeMillis();
		float cellWidth = view.getWidth() / 3f;
		float cellHeight = view.getHeight() / 3f;
		for (int i = 0; i < cells.length(); i++) {
			int cell = cells.charAt(i) - '0';
			float x = (cell % 3 + 0.5f) * cellWidth;
			float y = (cell / 3 + 0.5f) * cellHeight;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, x, y, 0));
			if (i == cells.length() - 1) {
				view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20 + 10, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
	}

	/** The foreground activity, a showing dialog, the latest toast and every visible text. */
	public String screen() {
		StringBuilder builder = new StringBuilder();
		builder.append("[").append(activity().getClass().getSimpleName()).append("]");
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			builder.append(" toast: ").append(toast);
			lastToast = toast;
		}
		for (View root : roots()) {
			List<String> texts = new ArrayList<>();
			collectTexts(root, texts);
			builder.append("\n  ").append(root == activity().getWindow().getDecorView() ? "screen" : "dialog")
					.append(": ").append(String.join(" | ", texts));
		}
		return builder.toString();
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().toString();
			if (textView.getError() != null) {
				text += " (" + textView.getError() + ")";
			}
			if (!text.trim().isEmpty()) {
				texts.add(textView.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod
						? "•••" : text.trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	public void screenshot(String path) throws IOException {
		View decor = activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
