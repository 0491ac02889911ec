/*
 * Shows a fixed palette of solid colors as swatches and lets the user pick at most one. Each
 * ViewHolder paints its swatch from the shared color list and shows a check overlay when its
 * position equals the adapter's selectedIndex. A tap toggles that index and redraws every row.
 * Callers read the choice with getSelectedColorCode, which yields -1 when nothing is selected.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import srp.livehelp.R;

public class SolidColorAdapter extends RecyclerView.Adapter<SolidColorAdapter.ViewHolder> {

    private Context mContext=null;
    private LayoutInflater inflater=null;

    /**
     * Position of the chosen swatch, or -1 for no selection. All holders share it, so at most one
     * swatch can show the overlay.
     */
    private int selectedIndex=-1;

    private ArrayList<Integer> list_colorcode=null;

    public SolidColorAdapter(Context context){
        mContext=context;
        inflater= LayoutInflater.from(mContext);
        // Packed ARGB int values, 24 in all, in display order. An entry's index in this list is
        // its adapter position.
        list_colorcode=new ArrayList<Integer>();
        list_colorcode.add(-14999518);
        list_colorcode.add(-14017490);
        list_colorcode.add(-7922376);
        list_colorcode.add(-10927032);
        list_colorcode.add(-12094605);
        list_colorcode.add(-11839644);
        list_colorcode.add(-10963511);
        list_colorcode.add(-10761009);
        list_colorcode.add(-4988703 );
        list_colorcode.add(-5909821);
        list_colorcode.add(-9452389);
        list_colorcode.add(-70497);
        list_colorcode.add(-377507);
        list_colorcode.add(-172963);
        list_colorcode.add(-159856);
        list_colorcode.add(-2661565);
        list_colorcode.add(-78708);
        list_colorcode.add(-1909592);
        list_colorcode.add(-3418698);
        list_colorcode.add(-1776436);
        list_colorcode.add(-3877399);
        list_colorcode.add(-3093778);
        list_colorcode.add(-3684409);
        list_colorcode.add(-1446161);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view=inflater.inflate(R.layout.layout_messenger_solidcoloritem,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        return list_colorcode.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View view=null;
        /**
         * Last position bound to this holder. onClick reads it, so bindView must have run before
         * any tap.
         */
        private int position;
        private ImageView imgview_selected=null;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view=itemView.findViewById(R.id.layout_messenger_solidcoloritem_view);
            imgview_selected=itemView.findViewById(R.id.layout_messenger_solidcoloritem_selectedview);
            view.setOnClickListener(this);
        }

        protected void bindView(int position){
            this.position=position;
            view.setBackgroundColor(list_colorcode.get(this.position));

            // Recycled holders must hide the overlay explicitly, otherwise a reused view would
            // keep the check from an earlier position.
            if(selectedIndex==this.position){
                imgview_selected.setVisibility(View.VISIBLE);
            }else{
                imgview_selected.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Tapping the selected swatch clears the choice, and tapping any other swatch moves it
            // there. notifyDataSetChanged then rebinds all rows so the previous overlay is hidden,
            // since that holder would not otherwise be redrawn.
            if(selectedIndex==position){
                selectedIndex=-1;
            }else{
                selectedIndex=position;
            }
            notifyDataSetChanged();
        }
    }
    /**
     * Returns the ARGB int at the selected position, or -1 when nothing is selected. For example,
     * after the first swatch is tapped it returns -14999518.
     */
    public int getSelectedColorCode(){
        if(selectedIndex!=-1){
            return list_colorcode.get(selectedIndex);
        }
        return selectedIndex;
    }
}
