/*
 * Generic row binder for any ItemObjectBase. Each setItem looks up the row's views again, sets the
 * title with Unknown Name as the fallback, and then picks one of three looks by state. Offline and
 * empty group hide the action icon and show the offline logo with their own subtitle; any other
 * state shows as the subtitle with the item's logo and brings the action icon back. A null item is
 * drawn as offline.
 */
package com.vallenia.Fragments.Items.ViewHolders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenia.R;
import com.vallenia.models.ItemObjectBase;
import com.vallenia.util.UIUtils;

public class ItemViewHolder extends BaseItemViewHolder<ItemObjectBase> {

    private final View mRow;
    private ImageView mItemAction;
    private ImageView mItemIcon;
    private TextView tvSubTitle;


    public ItemViewHolder(Context anActivity, View row, ItemObjectBase item) {
        mRow = row;
        setItem(item);
    }

    @Override
    public void setItem(ItemObjectBase item) {

        //initialize
        mItemIcon = (ImageView) mRow.findViewById(R.id.imgLogo);
        mItemAction = (ImageView) mRow.findViewById(R.id.imgAction);
        TextView mItemTitle = (TextView) mRow.findViewById(R.id.tvTitle);

        tvSubTitle = (TextView) mRow.findViewById(R.id.sub_title);

        //assign data
        if (item != null) {

            if (mItemTitle != null) {
                mItemTitle.setText(item.customObjectName != null ? item.customObjectName : "Unknown Name");
            }

            // The constant comes first, so a null state matches neither case and falls to the last
            // branch.
            if ("offline".equals(item.state)) {
                setItemOffline();
            } else if ("empty group".equals(item.state)) {
                setItemEmptyGroup();
            } else {
                // The action icon that an offline or empty group hid shows again. A null state
                // leaves the subtitle and icon as they were.
                mItemAction.setVisibility(View.VISIBLE);
                if (item.state != null && !item.state.equals("offline")) {
                    // The state text is shown as is; for example, a state of on makes the subtitle
                    // read on.
                    tvSubTitle.setText(item.state);
                    mItemIcon.setImageResource(R.drawable.missing);
                    UIUtils.setImageLogo(mItemIcon, item.imageShortName);
                }
            }
        } else {
            mItemTitle.setText("Unknown Name");
            setItemOffline();
        }

    }

    @Override
    public void expandView() {

    }

    private void setItemOffline() {
        // GONE removes the action icon's space from the row; the last branch in setItem makes it
        // visible again.
        mItemAction.setVisibility(View.GONE);
        if (tvSubTitle != null)
            tvSubTitle.setText("Offline");
        if (mItemIcon != null)
            UIUtils.setImageLogo(mItemIcon, "offline.png");
    }

    private void setItemEmptyGroup() {
        // Same look as offline except for the subtitle text.
        mItemAction.setVisibility(View.GONE);
        if (tvSubTitle != null)
            tvSubTitle.setText("empty group");
        if (mItemIcon != null)
            UIUtils.setImageLogo(mItemIcon, "offline.png");
    }


}
