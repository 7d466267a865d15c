package websurf.mobile.sony.k700;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas that runs the game: initGame once under loading, then one update and one paint every
 * frame delay. Keys are kept by number: 0..9 digits, 10 '*', 11 '#', 12 up, 13 down, 14 left, 15
 * right, 16 fire, 17 left soft key, 18 right soft key.
 */
public abstract class GameEngine extends Canvas implements Runnable {
	public static int gameState = -1;
	private static GameEngine engine;
	private static int pendingKeys;
	private static int pressedKeys;
	private static int downKeys;
	// Keys held while the game changed state: they count as held again only once pressed anew.
	private static int staleKeys;
	private static int[] keyHolds = new int[19];
	private final MIDlet midlet;
	private boolean loading;
	private Timer loadingPainter;
	private int frameDelay = 100;
	private int keyMode;
	private boolean hidden;
	private boolean resumed;
	private Player[] sounds = new Player[0];
	private int music = -1;
	private boolean soundEnabled = true;

	public GameEngine(MIDlet midlet) {
		this.midlet = midlet;
		engine = this;
		gameState = -1;
		resetKeys();
	}

	public void run() {
		setLoading(true);
		initGame();
		setLoading(false);
		while (engine == this) {
			long start = System.currentTimeMillis();
			if (resumed) {
				resumed = false;
				onResume();
			}
			synchronized (GameEngine.class) {
				pressedKeys = pendingKeys;
				pendingKeys = 0;
				for (int i = 0; i < keyHolds.length; i++) {
					keyHolds[i] = ((pressedKeys | downKeys & ~staleKeys) & 1 << i) != 0 ? keyHolds[i] + 1 : 0;
				}
			}
			int state = gameState;
			update();
			if (gameState != state) {
				synchronized (GameEngine.class) {
					staleKeys = downKeys & ~pendingKeys;
				}
			}
			// quit ends the MIDlet, and a destroyed MIDlet's display paints no more.
			if (engine != this) {
				break;
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(Math.max(1, frameDelay - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		// While loading, renderLoading paints over what is on the screen.
		if (loading) {
			renderLoading(g);
			return;
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(getBackgroundColor());
		g.fillRect(0, 0, getWidth(), getHeight());
		render(g);
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		// Loads run on the game thread, so a timer keeps the loading screen painted meanwhile.
		if (loading && loadingPainter == null) {
			loadingPainter = new Timer();
			loadingPainter.schedule(new TimerTask() {
				public void run() {
					if (GameEngine.this.loading) {
						repaint();
					}
				}
			}, 0, frameDelay);
		}
	}

	public void setFrameDelay(int delay) {
		frameDelay = delay;
	}

	public void setDisplayMode(int mode) {
		setFullScreenMode(mode == 0);
	}

	/** Mode 0 takes one press per key stroke; any other mode also takes the device's repeats. */
	public void setKeyMode(int mode) {
		keyMode = mode;
	}

	private static int keyNumber(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return keyCode - 48;
		}
		if (keyCode == 42) {
			return 10;
		}
		if (keyCode == 35) {
			return 11;
		}
		if (keyCode <= -1 && keyCode >= -7) {
			return 11 - keyCode;
		}
		return -1;
	}

	protected void keyPressed(int keyCode) {
		int key = keyNumber(keyCode);
		if (key >= 0) {
			synchronized (GameEngine.class) {
				pendingKeys |= 1 << key;
				downKeys |= 1 << key;
				staleKeys &= ~(1 << key);
			}
		}
	}

	protected void keyRepeated(int keyCode) {
		if (keyMode != 0) {
			keyPressed(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		int key = keyNumber(keyCode);
		if (key >= 0) {
			synchronized (GameEngine.class) {
				downKeys &= ~(1 << key);
			}
		}
	}

	/** True when the key went down since the previous update: once a press. */
	public static boolean isKeyPressed(int key) {
		return (pressedKeys & 1 << key) != 0;
	}

	/** The number of updates the key has been held so far, 0 when it is up. */
	public static int getKeyHold(int key) {
		return keyHolds[key];
	}

	public static boolean anyKeyPressed() {
		return pressedKeys != 0;
	}

	/** Forgets the presses not yet taken; keys still held count their hold again from 0. */
	public static synchronized void resetKeys() {
		pendingKeys = 0;
		pressedKeys = 0;
		for (int i = 0; i < keyHolds.length; i++) {
			keyHolds[i] = 0;
		}
	}

	public static void quit() {
		GameEngine quitting = engine;
		engine = null;
		quitting.saveSettings();
		quitting.setSoundEnabled(false);
		quitting.midlet.notifyDestroyed();
	}

	public void hideNotify() {
		hidden = true;
	}

	public void showNotify() {
		// onResume runs on the game thread, before the next update.
		if (hidden) {
			hidden = false;
			resumed = true;
		}
	}

	/** Sounds are MIDI files; where the device plays none, the game goes on silently. */
	public void loadSounds(String[] paths) {
		sounds = new Player[paths.length];
		for (int i = 0; i < paths.length; i++) {
			try {
				sounds[i] = Manager.createPlayer(getClass().getResourceAsStream(paths[i] + ".mid"), "audio/midi");
				sounds[i].realize();
			} catch (Exception e) {
				sounds[i] = null;
			}
		}
	}

	public void playMusic(int track) {
		stopMusic();
		music = track;
		play(track, -1);
	}

	public void stopMusic() {
		if (music >= 0) {
			stop(music);
		}
		music = -1;
	}

	public void playSound(int sound) {
		play(sound, 1);
	}

	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (enabled) {
			if (music >= 0) {
				play(music, -1);
			}
		} else {
			for (int i = 0; i < sounds.length; i++) {
				stop(i);
			}
		}
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	private void play(int sound, int loops) {
		if (!soundEnabled || sound >= sounds.length || sounds[sound] == null) {
			return;
		}
		try {
			stop(sound);
			sounds[sound].setMediaTime(0);
			sounds[sound].setLoopCount(loops);
			sounds[sound].start();
		} catch (Exception e) {
		}
	}

	private void stop(int sound) {
		try {
			if (sounds[sound] != null) {
				sounds[sound].stop();
			}
		} catch (Exception e) {
		}
	}

	public abstract void initGame();

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void renderLoading(Graphics g);

	public abstract void onResume();

	public abstract void saveSettings();

	public abstract int getBackgroundColor();

	public abstract boolean loadData(DataInputStream dis) throws Exception;
}
