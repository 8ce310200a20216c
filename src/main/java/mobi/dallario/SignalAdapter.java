/*
 * Binds a list of DataModel key/value rows into a RecyclerView using the signelitems layout, one
 * row per entry. onBindViewHolder shows the key unchanged and rewrites the value according to the
 * key. The SIM slot index becomes a SIM label, "1"-style flags become true or false, and other
 * keys show their raw value.
 */
package mobi.dallario;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SignalAdapter extends RecyclerView.Adapter<SignalAdapter.MyViwHolder> {

    Context context;
    /**
     * The constructor replaces this list with its argument and the adapter reads that same list,
     * so changes to it appear only after a notify call.
     */
    ArrayList<DataModel> arrayList = new ArrayList<>();

    public SignalAdapter(ArrayList<DataModel> arrayList, Context context) {
        this.arrayList = arrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public MyViwHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.signelitems, parent, false);
        MyViwHolder rvh = new MyViwHolder(view);
        return rvh;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViwHolder holder, int position) {
        try{
            // Any exception during binding, such as a position outside the list, is printed and
            // swallowed, and the row keeps whatever was set before the failure.
            DataModel dataModel = arrayList.get(position);
            holder.txtKey.setText(dataModel.getKey());
            String simSlot = dataModel.getKey();
            // Holders are recycled, so the SIM label is hidden first on every bind, and only the
            // Sim Slot branch shows it again.
            holder.txtsimData.setVisibility(View.GONE);
            // Keys match ignoring case. A slot value of "0" shows SIM1 with the value 1. Any other
            // value, such as "1" or null, shows SIM2 with the value 2 and sets the label width to
            // 100 pixels.
            if ("Sim Slot".equalsIgnoreCase(simSlot)) {
                if ("0".equalsIgnoreCase(dataModel.getValue())) {
                    holder.linearLayout_sim_linr.setVisibility(View.VISIBLE);
                    holder.txtsimData.setVisibility(View.VISIBLE);
                    holder.txtsimData.setText("SIM1");
                    holder.txtValue.setText("1");
                } else {
                    holder.linearLayout_sim_linr.setVisibility(View.VISIBLE);
                    holder.txtsimData.setVisibility(View.VISIBLE);
                    holder.txtsimData.setText("SIM2");
                    holder.txtsimData.setWidth(100);
                    holder.txtValue.setText("2");

                }
            } else if ("Status".equalsIgnoreCase(simSlot)) {
                String statusData = dataModel.getValue();
                holder.txtValue.setText(statusData);

            } else if ("Internet".equalsIgnoreCase(simSlot)) {
                // For these flag keys only the exact string "1" reads as true, and "0", empty or
                // null give false.
                if ("1".equalsIgnoreCase(dataModel.getValue())) {
                    holder.txtValue.setText("true");

                } else {
                    holder.txtValue.setText("false");
                }
            } else if ("Enabled".equalsIgnoreCase(simSlot)) {
                if ("1".equalsIgnoreCase(dataModel.getValue())) {
                    holder.txtValue.setText("true");

                } else {
                    holder.txtValue.setText("false");
                }
            } else if ("Data Roaming".equalsIgnoreCase(simSlot)) {
                if ("1".equalsIgnoreCase(dataModel.getValue())) {
                    holder.txtValue.setText("true");

                } else {
                    holder.txtValue.setText("false");
                }
            } else if ("Data Enabled Status".equalsIgnoreCase(simSlot)) {
                // "1" gives true, while "-1" and every other value give false, so the two non-1
                // branches behave the same.
                String statusData = dataModel.getValue();
                if ("1".equalsIgnoreCase(statusData)) {
                    holder.txtValue.setText("true");

                } else if("-1".equalsIgnoreCase(statusData)){
                    holder.txtValue.setText("false");
                }
                else {
                    holder.txtValue.setText("false");
                }

            } else {
                String statusData = dataModel.getValue();
                holder.txtValue.setText(statusData);
            }

        }catch (Exception ex){
            ex.printStackTrace(); }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Looks up the SIM container, key, value and SIM label views once when a row is inflated, so
     * each bind only sets them.
     */
    class MyViwHolder extends RecyclerView.ViewHolder {


        TextView txtKey;
        TextView txtValue;

        TextView txttransparent;
        TextView txtsimData;
        LinearLayout linearLayout_sim_linr;


        public MyViwHolder(@NonNull View itemView) {

            super(itemView);
            linearLayout_sim_linr = itemView.findViewById(R.id.sim_linr);
            txtKey = itemView.findViewById(R.id.item_key);
            txtValue = itemView.findViewById(R.id.item_value);
            txtsimData = itemView.findViewById(R.id.txtsimData);
        }
    }
}
