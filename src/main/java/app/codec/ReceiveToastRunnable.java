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
        // 1 is Toast.LENGTH_LONG. Run this on a thread with a Looper, such as the UI thread.
        Toast.makeText(this.listener.activity, R.string.stream_reconfigured_message, 1).show();
    }
}
