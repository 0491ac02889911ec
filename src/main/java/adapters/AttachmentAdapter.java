/*
 * Shows a post's attachments as a horizontal strip of square image views, one per JSON object in
 * attachments. Each bind parses its object into a fresh PostAttachments kept on the holder, so a
 * tap hands postCallback the attachment that row currently shows. Photos load through AvatarLoader
 * keyed by encrypt_key, and anything else gets the platform play icon.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import backend.AvatarLoader;

import callback.PostCallback;

import com.srimax.outputwall.R;

import config.OutputWallConfig;

import database.models.PostAttachments;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The photo and video strip of a post; a tap hands the attachment to the PostCallback.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

    private Context mContext = null;
    /**
     * Base edge read from the dimension resource; each tile is twice this in both width and
     * height.
     */
    private short size;
    public PostCallback postCallback = null;
    /**
     * initialize replaces this array rather than clearing it, and getItemCount reads the length of
     * whichever array is set.
     */
    public JSONArray attachments = new JSONArray();

    public AttachmentAdapter(Context context) {
        this.mContext = context;
        this.size = (short) context.getResources().getDimension(R.dimen.wall_value_45);
    }

    public void initialize() {
        attachments = new JSONArray();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(mContext);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size * 2, size * 2);
        // The right margin spaces neighbouring tiles in the strip.
        params.rightMargin = (int) mContext.getResources().getDimension(R.dimen.wall_value_5);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.attachment = new PostAttachments();
        try {
            holder.attachment.bind(attachments.getJSONObject(position));
        } catch (JSONException je) {
        }
        if (holder.attachment.isPhoto()) {
            AvatarLoader.getInstance().displayImage(holder.attachment.encrypt_key, OutputWallConfig.getInstance()
                    .getAttachmentUrl(holder.attachment.encrypt_key), holder.imgview);
        } else {
            // Clearing the tag stops an earlier photo download for this recycled view from
            // painting over the play icon, because AvatarLoader draws only while the tag still
            // equals its key.
            holder.imgview.setTag(null);
            holder.imgview.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    @Override
    public int getItemCount() {
        return attachments.length();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imgview = null;
        private PostAttachments attachment = null;

        ViewHolder(ImageView imageView) {
            super(imageView);
            imgview = imageView;
            imgview.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            postCallback.openAttachment(attachment);
        }
    }
}
