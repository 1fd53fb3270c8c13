/*
 * Fills a list of saved accounts. Each row is inflated once from the layout given to the
 * constructor, and an AccountViewHolder kept in the row's tag holds its two child views, so
 * recycled rows skip the view lookups. getView reuses or creates the row, then binds the account
 * at that position, showing its refreshToken as text and an icon chosen by whether expiryTime is
 * set.
 */
package app.login.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelia.android.R;
import com.bramelia.android.login.Models.Account;

import java.util.ArrayList;

public class LoginAccountsAdapter extends ArrayAdapter{

    private final int layoutRes;

    public LoginAccountsAdapter(Context context, int layoutRes, ArrayList objects) {
        super(context, layoutRes, objects);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(this.layoutRes, parent, false);
            viewHolder = new AccountViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row always carries a holder in its tag, because the tag was set when the
            // row was first inflated.
            viewHolder = (AccountViewHolder) convertView.getTag();
        }
        viewHolder.bind(position);
        return convertView;
    }


    public class AccountViewHolder {
        private final TextView nameView;
        private final ImageView iconView;

        private AccountViewHolder(View rootView) {
            nameView = rootView.findViewById(R.id.login_accounts_item_name);
            iconView = rootView.findViewById(R.id.login_accounts_item_imageView);
        }

        void bind(int position) {
            // The adapter is raw, so every item must be an Account or this cast fails.
            Account account = (Account) getItem(position);
            nameView.setText(account.refreshToken);
            if(account.expiryTime == null){
                iconView.setImageResource(R.drawable.ic_account_box_white_24dp);
            } else {
                iconView.setImageResource(R.drawable.ic_facebook);
            }
        }
    }
}
