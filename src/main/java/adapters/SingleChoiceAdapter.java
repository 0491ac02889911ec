/*
 * Lists strings as radio buttons and checks only the row whose position equals selectedIndex, so
 * the list acts as a single choice picker.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.ArrayList;

import srp.livehelp.R;

public class SingleChoiceAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<String> items = null;
    /**
     * A scratch field reused by each getView call rather than per-row state.
     */
    private ViewHolder holder       = null;
    private short selectedIndex;

    public SingleChoiceAdapter(Context context, ArrayList<String> array, short selectedIndex) {
        inflater                    = LayoutInflater.from(context);
        this.items                  = array;
        this.selectedIndex          = selectedIndex;
    }

    /**
     * Only stores the index; the change shows on the next getView, for example after the caller
     * calls notifyDataSetChanged.
     */
    public void setSelectedIndex(short selectedIndex) {
        this.selectedIndex          = selectedIndex;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup viewGroup) {
        if(convertview == null) {
            convertview     = inflater.inflate(R.layout.layout_options, viewGroup, false);
            holder          = new ViewHolder();
            holder.radio_btn= (RadioButton) convertview.findViewById(R.id.options);
            convertview.setTag(holder);
        } else {
            holder          = (ViewHolder)convertview.getTag();
        }

        holder.radio_btn.setText(getItem(position));
        // Checked or unchecked explicitly each time, because a recycled row may have been checked.
        // The short index is widened to compare with the int position.
        if(selectedIndex == position)
            holder.radio_btn.setChecked(true);
        else
            holder.radio_btn.setChecked(false);

        return convertview;
    }
    

    private class ViewHolder {   
        protected RadioButton radio_btn = null;
    }
}
