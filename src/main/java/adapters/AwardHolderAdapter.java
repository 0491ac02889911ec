/*
 * Lists award recipients from awardHolderArray, each cell a vertical LinearLayout holding an
 * avatar above a name. The ViewHolder builds both child views in code. onBindViewHolder fills them
 * from the object at that position, passing user_id and name to AvatarLoader, which shows a cached
 * image, a drawn initial or a downloaded picture.
 */
package adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.AvatarLoader;

import com.srimax.outputwall.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recipients of an award: avatar and name for each {"user_id", "name"} in award_username.
 */
public class AwardHolderAdapter extends RecyclerView.Adapter<AwardHolderAdapter.ViewHolder> {

    private Context mContext = null;
    private short size;
    public JSONArray awardHolderArray = new JSONArray();

    public AwardHolderAdapter(Context context) {
        this.mContext = context;
        // Avatar edge length, used for both the width and the height of the image view.
        this.size = (short) context.getResources().getDimension(R.dimen.wall_value_45);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The same padding goes on all four sides of each cell.
        short padding = (short) mContext.getResources().getDimension(R.dimen.wall_value_5);
        layout.setPadding(padding, padding, padding, padding);
        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject holderObject = awardHolderArray.optJSONObject(position);
        // optString gives an empty string for a missing name, so the text view is blanked rather
        // than left showing a recycled row's name.
        String name = holderObject.optString("name");
        holder.txtview_name.setText(name);
        AvatarLoader.getInstance().displayAvatar(holderObject.optString("user_id"), name, holder.imgview_avatar);
    }

    @Override
    public int getItemCount() {
        return awardHolderArray.length();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgview_avatar = null;
        private TextView txtview_name = null;

        ViewHolder(LinearLayout layout) {
            super(layout);
            imgview_avatar = new ImageView(mContext);
            // The avatar is added first so it sits above the name in the vertical layout.
            layout.addView(imgview_avatar, new LinearLayout.LayoutParams(size, size));
            txtview_name = new TextView(mContext);
            layout.addView(txtview_name);
        }
    }
}
