package mobi.dallario;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Binds each SpeedTest to a custom_speedtest_row_layout row. The list is kept by reference, so
 * changes to it show only after the caller notifies the adapter.
 */
public class SpeedTestAdapter extends RecyclerView.Adapter<SpeedTestAdapter.MyViewHolder>
{
    private List<SpeedTest> speedTestList;
    Context mCtx;

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_speedtest_row_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        SpeedTest data = speedTestList.get(position);
        holder.date.setText(data.getStr_date());
        holder.time.setText(data.getTime());
        holder.txt_download.setText(data.getDownload());
        holder.txt_upload.setText(data.getUpload());
        holder.txt_ping.setText(data.getPing());

        // The connection type must be non-null, and matching ignores case. Any other value sets no
        // image, so a recycled row keeps its earlier icon.
        if(data.getConnection_type().equalsIgnoreCase("CONNECTION_TYPE_MOBILE")){
            holder.img_connectionType.setImageResource(R.drawable.ic_mobile);
        }else if(data.getConnection_type().equalsIgnoreCase("CONNECTION_TYPE_WIFI")){
            holder.img_connectionType.setImageResource(R.drawable.ic_wifi);
        }
    }

    @Override
    public int getItemCount() {
        return speedTestList.size();
    }


    public SpeedTestAdapter(List<SpeedTest> speedTest, Context mCtx) {
        this.speedTestList = speedTest;
        this.mCtx = mCtx;
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView date, time, txt_download, txt_upload, txt_ping;
        ImageView img_connectionType;

        public MyViewHolder(View view) {
            super(view);
            date = (TextView) view.findViewById(R.id.date);
            time = (TextView) view.findViewById(R.id.time);

            img_connectionType = (ImageView) view.findViewById(R.id.img_connectionType);
            txt_download = (TextView) view.findViewById(R.id.txt_download);
            txt_upload = (TextView) view.findViewById(R.id.txt_upload);
            txt_ping = (TextView) view.findViewById(R.id.txt_ping);

        }
    }

}
