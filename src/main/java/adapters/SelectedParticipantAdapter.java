/*
 * Shows the participants picked for a new group, backed by two parallel lists (user ids and
 * display names) that share indexes. setParticipants replaces both lists and rebinds every row.
 * setLastAddedPosition marks one position whose row plays a zoom-in when bound. Clicking a row's
 * avatar or remove icon reports that row's user id to the participant listener.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

import srimax.outputmessenger.Fragment_NewGroup;
import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

public class SelectedParticipantAdapter extends RecyclerView.Adapter<SelectedParticipantAdapter.ViewHolder> {

    private Context myContext                               = null;
    private MyApplication application                       = null;
    private LayoutInflater inflater                         = null;
    /**
     * Starts as an empty list so getItemCount is zero before setParticipants; names stays null
     * until then, and no row is bound while the list is empty.
     */
    private ArrayList<String> selectedParticipants           = null;
    private ArrayList<String> names                         = null;

    /**
     * -1 matches no position, so no row animates until setLastAddedPosition is called.
     */
    private int lastAddedPosition                           = -1;
    private Fragment_NewGroup.MyGroupParticipantListener myGroupParticipantListener = null;

    public SelectedParticipantAdapter(Context context) {
        myContext           = context;
        application         = (MyApplication) myContext.getApplicationContext();
        inflater            = LayoutInflater.from(myContext);
        selectedParticipants= new ArrayList<>();
    }

    /**
     * Both lists must have the same length and order, because row i shows the avatar of
     * new_list[i] and the text names[i]. Both are kept by reference.
     */
    public void setParticipants(ArrayList<String> new_list, ArrayList<String> names) {
        this.selectedParticipants   = new_list;
        this.names                  = names;
        notifyDataSetChanged();
    }

    public void setParticipantListener(Fragment_NewGroup.MyGroupParticipantListener listener) {
        myGroupParticipantListener      = listener;
    }

    /**
     * Does not notify; it takes effect the next time that position is bound. It is never cleared
     * here, so every later rebind of that position plays the animation again until another value
     * is set.
     */
    public void setLastAddedPosition(int lastAddedPosition) {
        this.lastAddedPosition          = lastAddedPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.layout_messenger_selected_participant, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindView(position);
    }

    @Override
    public int getItemCount() {
        // The row count comes from the id list only.
        return selectedParticipants.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View parentView                 = null;
        private ImageView imgview_avatar        = null;
        private ImageView imgview_remove        = null;
        private TextView txtview_name           = null;
        private Bitmap bmp_avatar               = null;
        private String userid;
        /**
         * Holds the bound row's position; userid is what clicks report.
         */
        private int position;

        public ViewHolder(View view) {
            super(view);
            parentView              = view;

            imgview_avatar          = (ImageView) view.findViewById(R.id.layout_messenger_selected_participant_imgview_avatar);
            imgview_remove          = (ImageView) view.findViewById(R.id.layout_messenger_selected_participant_imgview_close);
            txtview_name            = (TextView) view.findViewById(R.id.layout_messenger_selected_participant_txtview_name);

            imgview_avatar.setOnClickListener(this);
            imgview_remove.setOnClickListener(this);
        }

        protected void bindView(int position) {
            this.position               = position;
            userid                      = selectedParticipants.get(this.position);
            // The avatar is looked up by user id and scaled by its own height.
            bmp_avatar                  = application.getAvatar(userid);

            imgview_avatar.setImageBitmap(bmp_avatar);
            imgview_avatar.setScaleType(application.getScaleType(bmp_avatar.getHeight()));
            txtview_name.setText(names.get(this.position));

            // The new row is first made fully transparent, then the zoom-in brings it in over 200
            // ms, pivoting at Float.MAX_VALUE on both axes.
            if(lastAddedPosition == this.position) {
                itemView.setAlpha(0);
                YoYo.with(Techniques.ZoomIn)
                        .duration(200)
                        .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                        .interpolate(new AccelerateDecelerateInterpolator())
                        .playOn(parentView);
            }
        }

        /**
         * Both the avatar and the remove icon use this handler, so either one removes the
         * participant. The listener must be set before any click, or this throws a
         * NullPointerException.
         */
        @Override
        public void onClick(View view) { myGroupParticipantListener.participantRemoved(userid); }
    }
}
