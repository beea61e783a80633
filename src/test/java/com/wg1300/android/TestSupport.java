/*
 * Helpers the tests share to drive Robolectric: a polling loop that runs the main looper so work
 * posted from other threads can land, shortcuts that open Launcher's panels, and readers for view
 * backgrounds and dialog messages. Each test must call useThisTestsApplication before anything
 * uses ServiceManager.
 */
package com.wg1300.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.wg1300.android.utils.ServiceManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers shared by the tests. */
final class TestSupport {

	static final String MAC = "0A1B2C3D4E5F";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * ServiceManager and its socket live as long as the JVM, as they live as long as the app's
	 * process; each test has a new Application, so the singleton is pointed at this one.
	 */
	static void useThisTestsApplication() throws Exception {
		ServiceManager manager = ServiceManager.getServiceManager(app());
		// Reflection on the declared field named context: renaming that field in ServiceManager
		// makes getDeclaredField throw here, in every test.
		Field context = ServiceManager.class.getDeclaredField("context");
		context.setAccessible(true);
		context.set(manager, app());
	}

	/** Runs the main looper until done holds, failing after 5 s. */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		await(what, done, 5000);
	}

	static void await(String what, BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// idle() runs only the messages already due; the 10 ms sleep below lets other threads
			// post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// The deadline is tested after the condition, so a condition met on the last pass
			// still passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Opens Launcher and clicks its btnLocal or btnRemote; returns the panel it shows. */
	static PopupWindow openPanel(int button) {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		launcher.findViewById(button).performClick();
		return shadowOf(app()).getLatestPopupWindow();
	}

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low 8 bits, so 0xFF and 255 both become -1.
			b[i] = (byte) values[i];
		}
		return b;
	}

	static int background(View view) {
		// Gives 0 when there is no background. Otherwise getCreatedFromResId is Robolectric's
		// record of the drawable resource, which the tests compare with R.drawable ids.
		return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The message of the latest dialog that is not a progress dialog, or null. */
	static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is also an AlertDialog; while one is the latest, this gives null, so an
		// await for a message keeps waiting.
		return dialog == null || dialog instanceof ProgressDialog ? null
				: String.valueOf(shadowOf(dialog).getMessage());
	}
}
