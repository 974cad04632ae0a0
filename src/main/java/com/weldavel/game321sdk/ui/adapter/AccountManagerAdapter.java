package com.weldavel.game321sdk.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.weldavel.game321sdk.R;
import com.weldavel.game321sdk.bean.ui.AccountManagementItem;
import com.weldavel.game321sdk.interfaces.OnItemListener;

import java.util.List;

/**
 * Grid of the account types on the management screen. Each row shows the type's icon, name and
 * colour, and its hint until the server reports a bound account name, which then replaces it.
 */
public class AccountManagerAdapter extends AccountReplaceAdapter {

    private List<AccountManagementItem> mItems;

    public AccountManagerAdapter(Context context, List<AccountManagementItem> items, OnItemListener listener) {
        super(context, items, listener, R.layout.com_weldavel_item_account_management);
        mItems = items;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        AccountManagementItem item = mItems.get(position);
        TextView hint = holder.itemView.findViewById(R.id.item_account_hint);
        String bindAccount = item.getBindAccount();
        if (TextUtils.isEmpty(bindAccount)) {
            hint.setText(item.hint);
        } else {
            hint.setText(bindAccount);
        }
    }
}
