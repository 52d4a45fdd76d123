package sk.evvivan.nexu.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * user32 library, defines Windows User Interface functions.
 */
public interface MyUser32 extends StdCallLibrary {

	public static final MyUser32 INSTANCE = Native.load("user32", MyUser32.class, W32APIOptions.DEFAULT_OPTIONS);

	/**
	 * Retrieves the identifier of the thread that created the specified window
	 * and, optionally, the identifier of the process that created the window.
	 *
	 * @param hWnd         Handle to the window.
	 * @param lpdwProcessId Pointer to a variable that receives the process identifier.
	 *                     If this parameter is not NULL, GetWindowThreadProcessId
	 *                     copies the identifier of the process to the variable;
	 *                     otherwise, it does not.
	 * @return The return value is the identifier of the thread that created the
	 *         window.
	 */
	int GetWindowThreadProcessId(WinDef.HWND hWnd, IntByReference lpdwProcessId);
	WinDef.HWND GetForegroundWindow();
	/**
	 * Thread ids are DWORD wrappers, so an int from GetWindowThreadProcessId must be wrapped, and
	 * an attach should be undone with fAttach false.
	 */
	boolean AttachThreadInput(WinDef.DWORD idAttach, WinDef.DWORD idAttachTo, boolean fAttach);
	/**
	 * With DEFAULT_OPTIONS the String arguments go to the wide-character FindWindowW unless
	 * w32.ascii is set, and null matches any class or title.
	 */
	WinDef.HWND FindWindow(String lpClassName, String lpWindowName);

    boolean SetForegroundWindow(WinDef.HWND hWnd);

    boolean SystemParametersInfoA(int uiAction, int uiParam, int pvParam, int fWinIni);
    boolean LockSetForegroundWindow(WinDef.UINT uLockCode);
    boolean AllowSetForegroundWindow(WinDef.DWORD dwProcessId);
    boolean ShowWindow(WinDef.HWND hWnd, int nCmdShow);

}
