package app.codec;

import android.content.DialogInterface;

import com.dranevo.transfer.ReceiveActivity;

/**
 * Dialog button listener that takes no action when clicked
 */
public class ReceiveDismissListener implements DialogInterface.OnClickListener {
	/**
	 * Stored but never read; onClick does nothing, so clicking only closes the dialog.
	 */
	public final ReceiveActivity activity;

	public ReceiveDismissListener(ReceiveActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
