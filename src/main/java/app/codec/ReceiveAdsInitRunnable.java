package app.codec;

import android.os.RemoteException;
import android.util.Log;

import c.b.b.b.a.w.b.g1;
import c.b.b.b.h.a.et;
import c.b.b.b.h.a.ft;
import c.b.b.b.h.a.gt;
import c.b.b.b.h.a.ht;
import c.b.b.b.h.a.j50;
import c.b.b.b.h.a.jf0;
import c.b.b.b.h.a.nq;
import c.b.b.b.h.a.o50;
import c.b.b.b.h.a.su;
import c.b.b.b.h.a.ut;

import com.dranevo.transfer.ReceiveActivity;
import com.dranevo.transfer.ReceiveActivity.TransferListener;

public class ReceiveAdsInitRunnable implements Runnable {

    public final TransferListener listener;

    @Override
    public void run() {
        ReceiveActivity activity = this.listener.activity;
        c.b.b.b.a.v.c_2 initListener = new c.b.b.b.a.v.c_2() {
            @Override
            public void a(c.b.b.b.a.v.b_2 status) {
                Log.i(ReceiveActivity.TAG, "Mobile Ads initialized");
            }
        };
        ht manager = ht.a();
        // Under the lock: if d is set, the listener is only queued; if e is set, it is called at
        // once; otherwise this call sets d and does the setup.
        synchronized (manager.b_4) {
            if (manager.d) {
                ht.a().a.add(initListener);
            } else if (manager.e) {
                initListener.a(manager.c());
            } else {
                manager.d = true;
                ht.a().a.add(initListener);
                if (activity == null) {
                    throw new IllegalArgumentException("Context cannot be null.");
                }
                try {
                    // Creates the shared j50 instance on first use.
                    if (j50.b == null) {
                        j50.b = new j50();
                    }
                    j50.b.a(activity, null);
                    manager.d(activity);
                    manager.c_4.O0(new gt(manager));
                    manager.c_4.Z1(new o50());
                    manager.c_4.b();
                    manager.c_4.A0(null, new c.b.b.b.f.b_2<>(null));
                    // Sent only when either field differs from −1. A failure there is logged and
                    // setup continues.
                    if (!(manager.f.a == -1 && manager.f.b == -1)) {
                        c.b.b.b.a.n configuration = manager.f;
                        try {
                            manager.c_4.C1(new ut(configuration));
                        } catch (RemoteException e) {
                            g1.g("Unable to set request configuration parcel.", e);
                        }
                    }
                    su.a(activity);
                    // When the checked flag is false and b() does not end in "0", g is replaced
                    // and an et holding the listener is posted.
                    if (!((Boolean) nq.d.c.a(su.i3)).booleanValue() && !manager.b().endsWith("0")) {
                        g1.f("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                        manager.g = new ft(manager);
                        jf0.b.post(new et(manager, initListener));
                    }
                } catch (RemoteException e) {
                    g1.j("MobileAdsSettingManager initialization failed", e);
                }
            }
        }
    }

    public ReceiveAdsInitRunnable(TransferListener transferListener) {
        this.listener = transferListener;
    }
}
