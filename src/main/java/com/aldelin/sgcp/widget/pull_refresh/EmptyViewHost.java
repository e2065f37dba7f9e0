/*
 * Declares one callback through which a container is handed the view to show when it has no data.
 */
package com.aldelin.sgcp.widget.pull_refresh;

import android.view.View;

public interface EmptyViewHost {
    void setEmptyViewInternal(View emptyView);
}
