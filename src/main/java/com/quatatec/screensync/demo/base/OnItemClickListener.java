/*
 * A click on a list row, given the row's view and position.
 */
package com.quatatec.screensync.demo.base;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
