package unnamed;

import java.io.InputStream;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import websurf.mobile.sony.k700.GameEngine;

/** The game's MIDlet on MicroEmulator's headless device, with keys given as the device gives them. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static Common common;
	private static NoUiDisplayComponent display;

	/** Starts the MIDlet afresh with an empty record store, and waits for the menu to take keys. */
	static MazeGameCanvas start() throws Exception {
		launch(false);
		return menu();
	}

	/** Starts the MIDlet again, keeping the records the last run left. */
	static MazeGameCanvas restart() throws Exception {
		launch(true);
		return menu();
	}

	/** The running game, once its menu takes keys. */
	static MazeGameCanvas menu() throws Exception {
		final MazeGameCanvas canvas = (MazeGameCanvas) get(MIDletBridge.getCurrentMIDlet(), "canvas");
		waitFor("the menu", () -> GameEngine.gameState == 1 && (Integer) get(canvas, "menuState") == 1);
		return canvas;
	}

	/** Waits until a level is loaded and playing. */
	static void playing(MazeGameCanvas game) throws Exception {
		waitFor("the level", () -> GameEngine.gameState == 2 && !(Boolean) get(game, "loading") && game.overlaySprite == null);
	}

	/** Chooses the menu's first item, a new game, and waits until level 0 plays. */
	static void newGame(MazeGameCanvas game) throws Exception {
		tap(FIRE);
		playing(game);
	}

	/** Walks the player to the tile column x. */
	static void walkTo(MazeGameCanvas game, int x) throws Exception {
		hold(game.player[24] < x ? RIGHT : LEFT, "column " + x, () -> game.player[24] == x);
		Thread.sleep(200);
	}

	/** Attacks until the monster is gone. */
	static void beat(MazeGameCanvas game, short[] monster) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (game.actors.contains(monster)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out beating monster type " + monster[33]);
			}
			tap(FIRE);
		}
	}

	/** Pauses the level, changes it between two frames, and lets it go on. */
	static void duringPause(MazeGameCanvas game, final Callable<Object> change) throws Exception {
		tap(SOFT_RIGHT);
		waitFor("the pause", () -> game.pauseSprite != null);
		final Exception[] failure = new Exception[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				try {
					change.call();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		flush();
		if (failure[0] != null) {
			throw failure[0];
		}
		waitFor("the level", () -> game.overlaySprite == null && !(Boolean) get(game, "loading"));
		tap(SOFT_RIGHT);
		waitFor("the end of the pause", () -> game.pauseSprite == null);
	}

	/** Starts the MIDlet and returns at once, while it loads. */
	static void launch(boolean keepRecords) throws Exception {
		if (common == null) {
			display = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final FontManager fonts = new J2SEFontManager();
			common = new Common(new EmulatorContext() {
				final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

				public DisplayComponent getDisplayComponent() {
					return display;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public InputStream getResourceAsStream(String name) {
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			});
			common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "unnamed.MazeGameMIDlet")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		} else if (MIDletBridge.getCurrentMIDlet() instanceof MazeGameMIDlet) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
		if (!keepRecords) {
			common.setRecordStoreManager(new MemoryRecordStoreManager());
		}
		common.initMIDlet(true);
	}

	/** The colour of a pixel of the phone's screen. */
	static int pixel(int x, int y) {
		BufferedImage screen = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
		return screen.getRGB(x, y) & 0xffffff;
	}

	private static J2SEButton button(int code) {
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getKeyCode() == code) {
				return (J2SEButton) button;
			}
		}
		throw new IllegalArgumentException("no key " + code);
	}

	static void press(int code) throws Exception {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(code), '\0');
		flush();
	}

	static void release(int code) throws Exception {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(code), '\0');
		Thread.sleep(80);
		flush();
	}

	/** A press and release, and time for the game to take it. */
	static void tap(int code) throws Exception {
		press(code);
		release(code);
		Thread.sleep(150);
	}

	/** Holds the key down until the condition holds. */
	static void hold(int code, String what, Callable<Boolean> condition) throws Exception {
		press(code);
		try {
			waitFor(what, condition);
		} finally {
			release(code);
		}
	}

	private static void flush() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(5, TimeUnit.SECONDS);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** A field of the game or its engine, private ones included. */
	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass();; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	/** Calls a private method of the game. */
	static Object call(Object owner, String name, Object... args) throws Exception {
		for (Method method : owner.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(owner, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
