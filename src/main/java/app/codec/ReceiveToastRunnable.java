package app.codec;

import android.widget.Toast;

import com.dranevo.transfer.R;
import com.dranevo.transfer.ReceiveActivity.TransferListener;

public class ReceiveToastRunnable implements Runnable {

    public final TransferListener listener;

    public ReceiveToastRunnable(TransferListener transferListener) {
        this.listener = transferListener;
    }

    @Override
    public void run() {
        // Run this on a thread with a Looper, such as the UI thread.
        Toast.makeText(this.listener.activity, R.string.stream_reconfigured_message, Toast.LENGTH_LONG).show();
    }
}
