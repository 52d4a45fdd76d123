/*
 * A download progress window that reports itself as blocking other windows and passes progress
 * values on to its controller, which must be a DownloadProgressController.
 */
package lu.fenvorix.nexu;

import lu.fenvorix.nexu.view.core.NonBlockingUIOperation;
import lu.fenvorix.nexu.view.ui.DownloadProgressController;

public class DownloadProgressUIOperation extends NonBlockingUIOperation {

	
	@Override
	public boolean isBlockingOtherWindows() {
		return true;
	}

	public void updateProgressBar(double progress) {
		((DownloadProgressController)super.controller).updateProgressBar(progress);
	}
	
	@Override
	public void hide() {
		super.hide();
	}
}
