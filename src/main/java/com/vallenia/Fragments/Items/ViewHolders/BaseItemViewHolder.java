package com.vallenia.Fragments.Items.ViewHolders;

import com.vallenia.models.ItemObjectBase;

/**
 * Binds one item to a row; subclasses keep the bound item in item.
 */
abstract class BaseItemViewHolder<T extends ItemObjectBase> {

    T item;

    public abstract void setItem(T item);

    public abstract void expandView();
}
