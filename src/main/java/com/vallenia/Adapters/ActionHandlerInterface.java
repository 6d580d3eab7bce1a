package com.vallenia.Adapters;

/*
*	This interface is just used as a listener to process selecting any row in a list
*   and allow the client to act or any response on clicks.
 */
public interface ActionHandlerInterface {
    /**
     * position is the row index, matching the index in the backing list.
     */
    void handleRowSelection(int position);
}
