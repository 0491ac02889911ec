/*
 * Shows comment rows from a database cursor, each with author name, linkified message, relative
 * time, avatar, a like/unlike button and a like count. newView inflates the row and tags it with a
 * ViewHolder, and bindView loads the current cursor row into a Comment and hands it to that holder
 * to fill the views. A tap on the like button toggles the like and shows a spinner, a tap on the
 * count passes the likers to the PostCallback, and a tap on the delete icon asks for confirmation
 * before sending a delete request. The delete icon appears only after showDeleteIcon() is called
 * for a comment that permits deletion.
 */
package adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import backend.AvatarLoader;

import callback.PostCallback;

import com.srimax.outputwall.R;

import database.models.Comment;

import util.ActivityUtil;
import util.WallUtils;

public class CommentAdapter extends CursorAdapter {

    private LayoutInflater inflater = null;
    private PostCallback postCallback = null;

    public CommentAdapter(Context context) {
        // Starts with no cursor and no auto-requery, so no rows show until a cursor is supplied
        // through CursorAdapter's swapCursor or changeCursor.
        super(context, null,false);
        inflater = LayoutInflater.from(context);
    }

    /**
     * The like-count tap calls this callback, so it has to be set before the list can receive that
     * tap.
     */
    public void setPostCallback(PostCallback postcallback) {
        postCallback = postcallback;
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.layout_comment,parent,false);
        initializeView(view);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // initializeView tags every row inflated by newView, so each view bound here already
        // carries a ViewHolder.
        ViewHolder holder = (ViewHolder) view.getTag();

        // The Comment is filled from the row the cursor is positioned on and is stored in the
        // holder, so later taps act on that comment.
        Comment comment = Comment.getInstance();
        comment.bind(cursor);
        holder.comment = comment;

        holder.bindView(view);


    }



    private void initializeView(View view) {
        view.setTag(new ViewHolder(view));
    }


    public class ViewHolder implements View.OnClickListener {
        private Comment comment = null;
        private AvatarLoader avatarLoader = null;

        protected TextView txtview_name = null;
        protected TextView txtview_message = null;
        protected TextView txtview_time = null;
        protected TextView txtview_like = null;
        protected TextView txtview_likecount = null;
        protected ImageView imgview_avatar = null;
        private ProgressBar progressBar = null;

        private ImageView imgview_delete = null;


        public ViewHolder(View view) {
            txtview_name = view.findViewById(R.id.layout_comment_name);
            txtview_message = view.findViewById(R.id.layout_comment_message);
            txtview_time = view.findViewById(R.id.layout_comment_time);
            txtview_like = view.findViewById(R.id.layout_comment_like);
            progressBar = view.findViewById(R.id.layout_comment_progressbar);
            imgview_delete = view.findViewById(R.id.layout_comment_delete);

            // Web addresses in the message become clickable links.
            txtview_message.setAutoLinkMask(Linkify.WEB_URLS);

            imgview_delete.setOnClickListener(this);

            txtview_like.setBackgroundResource(R.drawable.wall_ripplebutton);
            txtview_like.setOnClickListener(this);

            txtview_likecount = view.findViewById(R.id.layout_comment_likecount);
            txtview_likecount.setBackgroundResource(R.drawable.wall_ripplecircle);
            txtview_likecount.setTextColor(Color.WHITE);
            txtview_likecount.setGravity(Gravity.CENTER);
            txtview_likecount.setOnClickListener(this);

            imgview_avatar = view.findViewById(R.id.layout_comment_avatar);
            avatarLoader = AvatarLoader.getInstance();


            // A new row starts with the spinner hidden and the like button shown; bindView then
            // sets the state for the actual comment.
            showProgress(false);

        }

        public void bindView(View view) {

            // A reused row starts without the delete icon that a tap showed for its last comment.
            showDeleteIcon(false);

            // a like/unlike request for this comment is still pending
            if(Comment.containsInLikeCollection(comment.comment_id)) {
                // While the request is pending, the spinner replaces the like button and its label
                // is left as it is.
                showProgress(true);
            }
            else {
                showProgress(false);
                if (comment.is_liked) {
                    txtview_like.setText("Unlike");
                } else {
                    txtview_like.setText("Like");
                }
            }


            // A count of zero hides the badge entirely; a count of 3 shows "3".
            if(comment.like_count == 0) {
                txtview_likecount.setVisibility(View.GONE);
            }
            else {
                txtview_likecount.setVisibility(View.VISIBLE);
                txtview_likecount.setText("" + comment.like_count);
            }



            txtview_name.setText(comment.name);
            txtview_message.setText(WallUtils.fromHtmlToSpanned(comment.message));


            // The creation date is rendered as a relative age.
            txtview_time.setText(WallUtils.dayAgo(comment.getCreatedDate()));

            avatarLoader.displayAvatar(comment.created_by,comment.name,imgview_avatar);

        }

        private void showDeleteIcon(boolean show) {
            if(show) {
                imgview_delete.setVisibility(View.VISIBLE);
            }
            else {
                imgview_delete.setVisibility(View.GONE);
            }
        }


        /**
         * One listener serves the like button, the like count and the delete icon, and the tapped
         * view decides the action.
         */
        @Override
        public void onClick(View view) {

            if(txtview_like == view) {
                if(comment.is_liked) {
                    comment.unlike();
                }
                else {
                    comment.like();
                }

               // The spinner appears at once; the next bindView keeps it only while
               // containsInLikeCollection still reports this comment.
               showProgress(true);

            }
            else if(txtview_likecount == view) {
                postCallback.showUsers(comment.liked);
            }
            else if(imgview_delete == view) {
                deleteComment();
            }
        }


        /**
         * INVISIBLE rather than GONE keeps the space of the hidden view, so the row does not shift
         * when the spinner and like button swap.
         */
        private void showProgress(boolean show) {
            if(show) {
                progressBar.setVisibility(View.VISIBLE);
                txtview_like.setVisibility(View.INVISIBLE);
            }
            else {
                progressBar.setVisibility(View.INVISIBLE);
                txtview_like.setVisibility(View.VISIBLE);
            }
        }


        private void deleteComment() {
            // The icon is hidden before the dialog opens, so the row goes back to its normal look
            // whatever the user picks.
            showDeleteIcon(false);

            ActivityUtil.showConfirmationDialog(
                    mContext,
                    "Delete this comment?",
                    null,
                    "DELETE",
                    "CANCEL",
                    new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request uses the comment bound to this holder when the listener
                            // fires.
                            comment.deleterequest();
                        }
                    }
            );
        }

        /**
         * Public entry point for revealing the delete icon; it stays hidden when the comment does
         * not permit deletion, and the next bindView hides it again.
         */
        public void showDeleteIcon() {
            if(comment.permissionToDelete()) {
                showDeleteIcon(true);
            }
        }
    }
}
