/*
 * Implements the generic client on Windows by handing certificate storage, deletion and listing to
 * the shared WindowsCertKeyStore instance, so all calls see one certificate list. It also brings a
 * window found by its title to the foreground, attaching thread input queues for the switch and
 * detaching them afterwards.
 */
package sk.evvivan.nexu;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.List;

import lu.fenvorix.nexu.interfaces.GenericClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.evvivan.nexu.win32.MyUser32;

public class WindowsClient implements GenericClient {

    private final Logger logger = LoggerFactory.getLogger(WindowsClient.class.getName());

    @Override
    public void storeCertificatesToKeyStore(List<String> certDataInBase64) {

        WindowsCertKeyStore.getInstance().storeCertByNativeCrypt32(certDataInBase64);
    }

    @Override
    public void deleteCertificatesFromKeyStore() {

        WindowsCertKeyStore.getInstance().deleteCertificatesFromPersonalKeyStore();
    }

    @Override
    public List<String> getEncodedCertsInBase64List() {

        return WindowsCertKeyStore.getInstance().getCertDataInBase64List();
    }

    /**
     * Finds the target window by its title alone, and every call after the pause uses whatever
     * handle FindWindow returns.
     */
    public void getFocusToNFQESWebSignerApplication() {

        try {
            Thread.sleep(200); // prevent that JNA Events are released too early...

        } catch (InterruptedException e) {
            logger.error("Unable to wait due to prevent that events are released!", e);
        }

        Kernel32 kernel32 = Kernel32.INSTANCE;
        MyUser32 user32 = MyUser32.INSTANCE;

        WinDef.HWND nfqesWebSignerHandle = user32.FindWindow(null, "OCRA Token");

        // The three thread ids decide which input queues are joined: this thread with the current
        // foreground thread, and the target window's thread with this thread.
        int dwCurrentThread = kernel32.GetCurrentThreadId();
        int dwFGThread = user32.GetWindowThreadProcessId(user32.GetForegroundWindow(), null);
        int nfqesWebSignerThreadId = user32.GetWindowThreadProcessId(nfqesWebSignerHandle, null);

        // Attaching is skipped when the ids match, since a thread is not joined to itself.
        if (dwCurrentThread != dwFGThread) {
            user32.AttachThreadInput(new WinDef.DWORD(dwCurrentThread), new WinDef.DWORD(dwFGThread), true);
        }

        if (nfqesWebSignerThreadId != dwCurrentThread) {
            user32.AttachThreadInput(new WinDef.DWORD(nfqesWebSignerThreadId), new WinDef.DWORD(dwCurrentThread), true);
        }

        int oldTimeout = 0;
        int newTimeout = 0;

        // The first call passes oldTimeout, the second passes newTimeout before the focus change,
        // and the third passes oldTimeout again afterwards, so the setting from the middle call
        // brackets SetForegroundWindow.
        user32.SystemParametersInfoA(0x2000, 0, oldTimeout, 0);
        user32.SystemParametersInfoA(0x2001, 0, newTimeout, 0);
        user32.LockSetForegroundWindow(new WinDef.UINT(2));
        user32.AllowSetForegroundWindow(new WinDef.DWORD(nfqesWebSignerThreadId));
        user32.SetForegroundWindow(nfqesWebSignerHandle);
        user32.ShowWindow(nfqesWebSignerHandle, WinUser.SW_SHOW);
        user32.SystemParametersInfoA(0x2001, 0, oldTimeout, 0);

        // Each detach repeats the condition of its matching attach, so only queues that were
        // actually joined are separated; changing one condition without the other leaves queues
        // joined.
        if (dwCurrentThread != dwFGThread) {
            user32.AttachThreadInput(new WinDef.DWORD(dwCurrentThread), new WinDef.DWORD(dwFGThread), false);
        }

        if (nfqesWebSignerThreadId != dwCurrentThread) {
            user32.AttachThreadInput(new WinDef.DWORD(nfqesWebSignerThreadId), new WinDef.DWORD(dwCurrentThread), false);
        }

        logger.info("Set foreground is done!");
    }
}
