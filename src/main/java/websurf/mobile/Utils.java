package websurf.mobile;

import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings and saved games, each kept as one record in a record store of its own name. The
 * settings are a string of flags, one character each: '1' on, '0' off.
 */
public class Utils {
	private static final String SETTINGS = "settings";
	private static final Random random = new Random();

	public static String loadSettings() {
		byte[] data = readRecord(SETTINGS);
		return data == null ? "" : new String(data);
	}

	public static void saveSettings(String settings) {
		try {
			writeRecord(SETTINGS, settings.getBytes());
		} catch (Exception e) {
		}
	}

	public static boolean getFlag(String settings, int flag, boolean defaultValue) {
		if (settings == null || settings.length() <= flag) {
			return defaultValue;
		}
		return settings.charAt(flag) == '1';
	}

	public static String setFlag(String settings, int flag, boolean value) {
		StringBuffer flags = new StringBuffer(settings == null ? "" : settings);
		while (flags.length() <= flag) {
			flags.append('0');
		}
		flags.setCharAt(flag, value ? '1' : '0');
		return flags.toString();
	}

	/** A number from 0 to n - 1. */
	public static int random(int n) {
		return random.nextInt(n);
	}

	/** Throws when the record can't be written, for example when the store is full. */
	public static void writeRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/** The record, or null when there is none. */
	public static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
