/*
 * A RecyclerView adapter that binds a list of AccountItem to rows built from one layout. The
 * public constructor uses the replace layout. Subclasses pass their own layout through the
 * protected constructor and can add to the binding by calling super.onBindViewHolder first. Taps
 * and long presses are passed to the listener with the row's current adapter position.
 */
package com.weldavel.game321sdk.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldavel.game321sdk.R;
import com.weldavel.game321sdk.bean.ui.AccountItem;
import com.weldavel.game321sdk.interfaces.OnItemListener;

import java.util.List;

/**
 * Grid of the accounts the player can switch to: each row shows the type's icon, name and colour.
 */
public class AccountReplaceAdapter extends RecyclerView.Adapter<AccountReplaceAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The wildcard lets the protected constructor take lists of AccountItem subtypes. The list is
     * held rather than copied, so the caller's later changes show once the adapter is notified.
     */
    private List<? extends AccountItem> mItems;
    private OnItemListener mListener;
    private int mItemLayout;

    public AccountReplaceAdapter(Context context, List<AccountItem> items, OnItemListener listener) {
        this(context, items, listener, R.layout.com_weldavel_item_account_replace);
    }

    /**
     * The layout must hold views with the ids item_account_icon and item_account_name. Otherwise
     * the ViewHolder fields are null and binding throws.
     */
    protected AccountReplaceAdapter(Context context, List<? extends AccountItem> items, OnItemListener listener, int itemLayout) {
        mContext = context;
        mItems = items;
        mListener = listener;
        mItemLayout = itemLayout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(mItemLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AccountItem item = mItems.get(position);
        // bgColor is a colour resource id, and it is resolved to a colour value on every bind.
        holder.itemView.setBackgroundColor(mContext.getResources().getColor(item.bgColor));
        holder.icon.setImageResource(item.resImg);
        holder.name.setText(item.name);

        // Listeners are set again on every bind and read the position when the click happens, so a
        // row that has moved reports its current place. That position can be NO_POSITION (-1)
        // while the adapter is updating.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onItemLongClick(v, holder.getAdapterPosition());
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return mItems == null ? 0 : mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.item_account_icon);
            name = itemView.findViewById(R.id.item_account_name);
        }
    }
}
