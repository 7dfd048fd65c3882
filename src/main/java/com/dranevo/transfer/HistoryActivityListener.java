/*
 * Declares the two callbacks through which history rows report clicks and long clicks.
 */
package com.dranevo.transfer;

import android.view.View;

/**
 * Receives clicks on the file rows of the history adapters. Positions are adapter positions, so
 * the first file is at position 1, after the header.
 */
public interface HistoryActivityListener {
    void onItemClick(int position, View view);

    void onItemLongClick(int position, View view);
}
