/*
 * Fills a RecyclerView with fixed purchase-detail rows, pairing each label in KEYS with the value
 * at the same index of the supplied array. The row count comes from KEYS alone, so the values
 * array needs an entry for each of the six positions, in the same order. Null or empty values are
 * shown as the not-available string.
 */
package io.belrenix.wave_scan.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.belrenix.wave_scan.R;

public class PurchaseDetailsAdapter extends RecyclerView.Adapter<PurchaseDetailsAdapter.PurchaseDetailHolder> {

    private Context context;
    /**
     * The order of these labels decides which index of values each row shows.
     */
    private final static String[] KEYS = {"Provider", "Product", "Date", "Name", "People", "People Details"};

    private String[] values;

    public PurchaseDetailsAdapter(
            Context context,
            String[] values) {
        this.context = context;
        this.values = values;
    }

    @NonNull
    @Override
    public PurchaseDetailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PurchaseDetailHolder(
                LayoutInflater.from(context).inflate(
                        R.layout.purchase_details_item,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull PurchaseDetailHolder holder, int position) {
        // The position indexes both arrays directly, so values must hold an entry at every index
        // below KEYS.length.
        holder.keyView.setText(KEYS[position]);

        // TextUtils.isEmpty is true for both null and "", so either case shows the not-available
        // text, for example when the "People Details" entry is null.
        String value = TextUtils.isEmpty(values[position]) ? context.getString(R.string.not_available) : values[position];

        holder.valueView.setText(value);
    }

    @Override
    public int getItemCount() {
        // Always six rows, whatever the length of values.
        return KEYS.length;
    }

    class PurchaseDetailHolder extends RecyclerView.ViewHolder {
        TextView keyView;
        TextView valueView;

        PurchaseDetailHolder(View itemView) {
            super(itemView);

            // Looked up once per holder, so binding only sets text.
            keyView = itemView.findViewById(R.id.purchase_detail_key_view);
            valueView = itemView.findViewById(R.id.purchase_detail_value_view);
        }
    }
}
