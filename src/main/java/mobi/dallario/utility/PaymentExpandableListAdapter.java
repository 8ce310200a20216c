package mobi.dallario.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import mobi.dallario.dto.CardTypeDTO;
import mobi.dallario.dto.PaymentOptionDTO;

/**
 * Payment options as groups, each with its cards (looked up by the option's payOpt id) as
 * children. Both lists are filled by the screen, which then calls notifyDataSetChanged.
 */
public class PaymentExpandableListAdapter extends BaseExpandableListAdapter {
    private final Context context;
    private final ArrayList<PaymentOptionDTO> options;
    private final Map<String, ArrayList<CardTypeDTO>> cards;

    public PaymentExpandableListAdapter(Context context, ArrayList<PaymentOptionDTO> options,
                                        Map<String, ArrayList<CardTypeDTO>> cards) {
        this.context = context;
        this.options = options;
        this.cards = cards;
    }

    private ArrayList<CardTypeDTO> cardsOf(int groupPosition) {
        ArrayList<CardTypeDTO> list = cards.get(options.get(groupPosition).getPayOptId());
        return list != null ? list : new ArrayList<CardTypeDTO>();
    }

    @Override
    public int getGroupCount() {
        return options.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return cardsOf(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return options.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return cardsOf(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return text(convertView, parent, android.R.layout.simple_expandable_list_item_1,
                options.get(groupPosition).getPayOptDesc());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return text(convertView, parent, android.R.layout.simple_list_item_1,
                cardsOf(groupPosition).get(childPosition).getCardName());
    }

    private View text(View convertView, ViewGroup parent, int layout, String text) {
        View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        ((TextView) v.findViewById(android.R.id.text1)).setText(text);
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
