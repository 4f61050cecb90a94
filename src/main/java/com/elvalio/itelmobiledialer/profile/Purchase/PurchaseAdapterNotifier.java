/*
 * Runnable that runs a full notifyDataSetChanged on the purchase adapter, so the refresh can be
 * handed off as a task.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

public final class PurchaseAdapterNotifier implements Runnable {
    final PurchaseAdapter adapter;

    public PurchaseAdapterNotifier(PurchaseAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        adapter.notifyDataSetChanged();
    }
}
