/*
 * Runnable that creates a hidden window and pumps its Win32 messages through JNA, so the process
 * can receive session-end notifications. It registers a window class whose procedure sends every
 * message to DefWindowProc and logs the two session-end messages. It then loops on GetMessage
 * until it returns zero and finally unregisters the class and destroys the window. If class
 * registration or window creation fails, the error code is logged and the run returns before the
 * loop starts.
 */
package lu.fenvorix.nexu;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinUser.MSG;
import com.sun.jna.platform.win32.WinUser.WNDCLASSEX;
import com.sun.jna.platform.win32.WinUser.WindowProc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32MessagePump implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(Win32MessagePump.class);

	/**
	 * Windows message identifiers for the session-end query and the session-end notice.
	 */
	private static final int WM_QUERYENDSESSION = 0x0011;
	private static final int WM_ENDSESSION = 0x0016;

	@Override
	public void run() {
		final String windowClass = "Win32MessagePump";

		final WindowProc proc = new WindowProc() {

			@Override
			public LRESULT callback(HWND hWnd, int uMsg, WPARAM wParam, LPARAM lParam) {
				// Default processing runs first and its result is returned unchanged, so the
				// logging has no effect on how Windows handles the message.
				final LRESULT result = User32.INSTANCE.DefWindowProc(hWnd, uMsg, wParam, lParam);
				if ((uMsg == WM_QUERYENDSESSION) || (uMsg == WM_ENDSESSION)) {
					LOGGER.info("Message sent: " + uMsg + ". Result = " + result.longValue());
				}
				return result;
			}
		};

		// Define new window class
		final WNDCLASSEX wClass = new WNDCLASSEX();
		// With a null instance handle, the class is registered for the current process.
		wClass.hInstance = null;
		wClass.lpfnWndProc = proc;
		wClass.lpszClassName = windowClass;

		// Register window class
		if (User32.INSTANCE.RegisterClassEx(wClass) == null) {
			LOGGER.error("RegisterClassEx failed: " + Kernel32.INSTANCE.GetLastError());
			return;
		}

		// Create new window
		final HWND hwnd = User32.INSTANCE.CreateWindowEx(0, windowClass,
				"Win32MessagePump hidden helper window", 0, 0, 0, 0, 0, null, null, null, null);
		// A null handle means creation failed; GetLastError gives the reason for the log.
		if (hwnd == null) {
			LOGGER.error("CreateWindowEx failed: " + Kernel32.INSTANCE.GetLastError());
			return;
		}

		// Run the message loop. It will run until GetMessage() returns 0
		LOGGER.info("Starting Win32 message pump...");
		final MSG msg = new MSG();
		// Passing hwnd limits retrieval to messages for this window, and the same MSG structure is
		// reused on each pass.
		while (User32.INSTANCE.GetMessage(msg, hwnd, 0, 0) != 0) {
			// Unhandled messages are processed here
			User32.INSTANCE.TranslateMessage(msg);
			User32.INSTANCE.DispatchMessage(msg);
		}

		LOGGER.info("Stopping Win32 message pump...");

		// Cleanup runs only after the loop ends, that is, after GetMessage returns zero.
		User32.INSTANCE.UnregisterClass(windowClass, null);
		User32.INSTANCE.DestroyWindow(hwnd);
	}
}
