package cn.meltavo.mveker.comp.refresh;

import android.view.View;

/**
 * Gives access to setting the empty view of the underlying view.
 */
public interface EmptyViewMethodAccessor {

    /**
     * Sets the empty view internally.
     * 
     * @param emptyView - View to be set as the empty view
     */
    public void setEmptyViewInternal(View emptyView);

    /**
     * Sets the empty view.
     * 
     * @param emptyView - View to be set as the empty view
     */
    public void setEmptyView(View emptyView);

}
