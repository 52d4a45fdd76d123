package lu.fenvorix.nexu.applet.apdus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Card data read through APDUs during the session; logout clears it.
 */
public final class ApduDataManager {

	private static final ApduDataManager INSTANCE = new ApduDataManager();

	private final Map<String, byte[]> data = new ConcurrentHashMap<>();

	private ApduDataManager() {
	}

	public static ApduDataManager getInstance() {
		return INSTANCE;
	}

	public void clearAllData() {
		data.clear();
	}
}
