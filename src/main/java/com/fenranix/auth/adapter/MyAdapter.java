/*
 * Lists payment options followed by one fixed warning row, and reports which option the user taps.
 * setData must run before the list is laid out, because the item count and the row types both read
 * the payment list. The warning row always sits at the position right after the last payment item.
 * A tap on a payment row passes its payment link and IabModel to the listener set through
 * setOnClickListener.
 */
package com.fenranix.auth.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenranix.auth.R;
import com.fenranix.auth.api.response.PaymentItem;
import com.fenranix.auth.model.IabModel;

import java.util.List;

public class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<PaymentItem> paymentModelList;
    /**
     * These view-type codes come from getItemViewType and are checked in onCreateViewHolder. Any
     * type other than ITEM_BTN gets the warning layout.
     */
    private static final int ITEM_BTN = 1;
    private static final int WARNING = 2;

    private Context mContext;
    private OnClickListener onClickListener;

    public MyAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder mHolder;
        if (viewType == ITEM_BTN) {
            View itemLayout = LayoutInflater.from(mContext).inflate(R.layout.item_layout, parent, false);
            mHolder = new PaymentItemHolder(itemLayout);
        } else {
            View warningLayout = LayoutInflater.from(mContext).inflate(R.layout.description_layout, parent, false);
            mHolder = new WarningDescriptionHolder(warningLayout);
        }
        return mHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branch is chosen by holder class, which matches the type getItemViewType picked for
        // this position. Only the final position is bound as the warning row.
        if (holder instanceof PaymentItemHolder){
            PaymentItemHolder itemHolder = (PaymentItemHolder) holder;
            final PaymentItem item = paymentModelList.get(position);
            itemHolder.itemDescription.setText(item.getPaymentName());
            // The item is captured as final, so each row reports its own entry. The listener is
            // read when the tap happens, so it must be set before the first tap.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(item.getPaymentLink(), item.getIabModel());
                }
            });
        }else {
            WarningDescriptionHolder warningHolder = (WarningDescriptionHolder) holder;
            // The warning text comes from a string resource, not from the data list, so it is the
            // same whatever setData supplied.
            warningHolder.warningTextView.setText(mContext.getString(R.string.warning_product_signal));
        }
    }

    @Override
    public int getItemCount() {
        // The count adds one slot for the warning row. For example, 3 payment items give a count
        // of 4, and an empty list still shows the warning alone.
        return paymentModelList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 items, positions 0 to 2 return ITEM_BTN and position 3 returns WARNING.
        if (position == paymentModelList.size()) {
            return WARNING;
        }else {
            return ITEM_BTN;
        }
    }

    public void setData(List<PaymentItem> paymentModelList) {
        // The caller's list is kept as the same object. Later changes to it appear on the next
        // rebind without another setData call.
        this.paymentModelList = paymentModelList;
        notifyDataSetChanged();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    class PaymentItemHolder extends RecyclerView.ViewHolder {
        private TextView itemDescription;

        public PaymentItemHolder(View view) {
            super(view);
            itemDescription = view.findViewById(R.id.item_text);
        }
    }

    class WarningDescriptionHolder extends RecyclerView.ViewHolder {
        private TextView warningTextView;

        public WarningDescriptionHolder(View view) {
            super(view);
            warningTextView = view.findViewById(R.id.warningTextView);
        }
    }

    public interface OnClickListener {
        void onClick(String paymentLink, IabModel iabModel);
    }
}
