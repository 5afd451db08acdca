package melnevia.ui.swt.ddialog.utils;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * {@link SelectionListener} that does nothing. Suitable for subclassing.
 * 
 */
public class AbstractSelectionListener implements SelectionListener {
	/**
	 * This is final, so subclasses can only react to widgetSelected; default selection is always
	 * ignored.
	 */
	@Override
	public final void widgetDefaultSelected(final SelectionEvent e) {
		// do nothing
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		// do nothing
	}
}
