/*
 * Binds a cursor of wall posts to list rows, choosing one of four layouts by the post_type column
 * (M message, P poll, W award, A announcement) and by whether the attachments column is non-empty.
 * newView inflates the layout and stores a holder subclass in the view's tag, and bindView later
 * fills that holder from a Post bound to the current cursor row. Holders are reused across rows,
 * so every bind first clears the views it adds at runtime. User actions such as like, vote,
 * acknowledge, delete, comment and user-list go to the Post model or to the PostCallback set on
 * the adapter. The pending-request checks on Post decide whether a progress bar or the action
 * control is shown.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.AsyncDownload;
import backend.AvatarLoader;

import callback.PostCallback;

import com.srimax.outputwall.Activity_WallUser;
import com.srimax.outputwall.R;

import config.OutputWallConfig;

import database.models.Post;
import database.models.PostAttachments;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.ActivityUtil;
import util.Award;
import util.WallUtils;

import views.PollResultView;

public class PostAdapter extends CursorAdapter {
    private Context mContext = null;
    private Resources resources = null;
    private LayoutInflater inflater = null;
    private PostCallback postCallback = null;
    private OutputWallConfig wallConfig = null;
    private short size;
    /**
     * Created on the thread that builds the adapter; it delays the delete confirmation dialog.
     */
    private Handler handler = null;
    /**
     * When false, tapping a post header does nothing.
     */
    private boolean allowUserPost = false;

    /**
     * Starts with no cursor and without auto-requery, so rows appear only once a cursor is
     * supplied through the standard CursorAdapter methods.
     */
    public PostAdapter(Context c) {
        super(c, null, false);
        mContext = c;
        this.resources = mContext.getResources();
        inflater = LayoutInflater.from(c);
        this.size = (short)
                this.mContext.getResources().getDimension(R.dimen.wall_value_45);
        this.wallConfig = OutputWallConfig.getInstance();

        this.handler = new Handler();

    }

    public void setAllowUserPost(boolean enabled) {
        this.allowUserPost = enabled;
    }

    public void setPostCallback(PostCallback postCallback) {
        this.postCallback = postCallback;
    }

    /**
     * Reads post_type by column name, so the cursor must contain a post_type column.
     */
    private String getPostType(Cursor c) {
        return c.getString(c.getColumnIndex("post_type"));
    }

    private String getAttachments(Cursor c) {
        return c.getString(c.getColumnIndex("attachments"));
    }

    /**
     * Maps each row to one of eight view types so recycled rows only get views of the matching
     * layout. Plain types are 0 to 3 in the order M, P, W, A, and the attachment variant adds 4
     * except for polls and awards, which swap: M with attachments gives 4, W with attachments
     * gives 5, P with attachments gives 6, A with attachments gives 7. A null or empty attachments
     * string counts as no attachments.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        String post_type = getPostType(cursor);
        String attachments = getAttachments(cursor);
        if (post_type.equalsIgnoreCase("M")) {
            if (attachments != null && !attachments.isEmpty())
                return 4;
            return 0;
        } else if (post_type.equalsIgnoreCase("P")) {
            if (attachments != null && !attachments.isEmpty())
                return 6;
            return 1;
        } else if (post_type.equalsIgnoreCase("W")) {
            if (attachments != null && !attachments.isEmpty())
                return 5;
            return 2;
        } else if (post_type.equalsIgnoreCase("A")) {
            if (attachments != null && !attachments.isEmpty())
                return 7;
            return 3;
        }
        // Any other post_type is reported as the plain message type.
        return 0;// message view
    }

    /**
     * Uses the same post_type and attachments tests as getItemViewType, so a row and the view it
     * is given agree on layout. The holder built here is kept in the view's tag for bindView.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        String post_type = getPostType(cursor);
        String attachments = cursor.getString(cursor.getColumnIndex("attachments"));
        View view = null;
        if (post_type.equalsIgnoreCase("M")) {
            if (attachments != null && !attachments.isEmpty())
                view = inflater.inflate(R.layout.layout_post_messageattachments, viewGroup, false);
            else
                view = inflater.inflate(R.layout.layout_post_message, viewGroup, false);
            initializePostMessage(view);
        } else if (post_type.equalsIgnoreCase("P")) {
            if (attachments != null && !attachments.isEmpty())
                view = inflater.inflate(R.layout.layout_post_pollattachments, viewGroup, false);
            else
                view = inflater.inflate(R.layout.layout_post_poll, viewGroup, false);
            initializePostPoll(view);
        } else if (post_type.equalsIgnoreCase("W")) {
            if (attachments != null && !attachments.isEmpty())
                view = inflater.inflate(R.layout.layout_post_awardattachments, viewGroup, false);
            else
                view = inflater.inflate(R.layout.layout_post_award, viewGroup, false);
            initializePostAward(view);
        } else if (post_type.equalsIgnoreCase("A")) {
            // Announcements reuse the message layouts; AnnouncementViewHolder adds its own
            // acknowledge footer to them.
            if (attachments != null && !attachments.isEmpty())
                view = inflater.inflate(R.layout.layout_post_messageattachments, viewGroup, false);
            else
                view = inflater.inflate(R.layout.layout_post_message, viewGroup, false);
            initializePostAnnouncement(view);
        }
        return view;
    }

    /**
     * The Post from Post.getInstance() is filled from the current cursor row and handed to the
     * holder before the holder refreshes its widgets.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        Post post = Post.getInstance();
        post.bind(cursor);
        viewHolder.post = post;
        viewHolder.bindView(view);
    }

    private void initializePostMessage(View view) {
        view.setTag(new MessageViewHolder(view));
    }

    private void initializePostPoll(View view) {
        view.setTag(new PollViewHolder(view));
    }

    private void initializePostAward(View view) {
        view.setTag(new AwardViewHolder(view));
    }

    private void initializePostAnnouncement(View view) {
        view.setTag(new AnnouncementViewHolder(view));
    }

    private void initializePostMessageAttachment(View view) {
        view.setTag(new MessageViewHolder(view));
    }

    private void initializePostPollAttachment(View view) {

    }

    private void initializePostAwardAttachment(View view) {
        view.setTag(new AwardViewHolder(view));
    }

    /**
     * Must cover every value from getItemViewType, which ranges from 0 to 7.
     */
    @Override
    public int getViewTypeCount() {
        return 8;
    }

    /**
     * Shared row holder: finds the header, body and footer widgets once and registers itself for
     * clicks, long clicks and popup menu choices. Subclasses add type-specific widgets and call
     * super.bindView before their own binding.
     */
    private abstract class ViewHolder implements View.OnClickListener, View.OnLongClickListener
            , PopupMenu.OnMenuItemClickListener {

        private View view_header = null;
        private View view_likecountparent = null;
        protected TextView txtview_name = null;
        protected TextView txtview_time = null;
        protected TextView txtview_subject = null;
        protected TextView txtview_message = null;
        protected ImageView imgview_avatar = null;
        protected ImageView imgview_like = null;
        protected ImageView imgview_comment = null;
        protected TextView txtview_comment = null;
        protected TextView txtview_like = null;
        protected Post post = null;
        protected AvatarLoader avatarLoader = null;

        private LinearLayout layout_attachment2 = null;

        private RecyclerView recyclerView = null;
        private AttachmentAdapter attachmentAdapter = null;

        private ViewFlipper flipper = null;
        private ProgressBar progressBar = null;

        public ViewHolder(View view) {
            txtview_name = (TextView) view.findViewById(R.id.layout_header_name);
            imgview_avatar = (ImageView) view.findViewById(R.id.layout_header_avatar);
            txtview_time = (TextView) view.findViewById(R.id.layout_header_time);
            txtview_subject = (TextView) view.findViewById(R.id.layout_body_subject);
            txtview_message = (TextView) view.findViewById(R.id.layout_body_message);

            txtview_comment = (TextView) view.findViewById(R.id.post_footer_commentcount);
            txtview_like = (TextView) view.findViewById(R.id.post_footer_likecount);
            imgview_comment = (ImageView) view.findViewById(R.id.post_footer_comment);
            imgview_like = (ImageView) view.findViewById(R.id.post_footer_like);

            txtview_message.setAutoLinkMask(Linkify.WEB_URLS);

            // The header is taken as the direct parent of the name view, so taps and long presses
            // anywhere in that parent reach this holder.
            view_header = (View) txtview_name.getParent();
            view_header.setOnLongClickListener(this);
            view_header.setOnClickListener(this);

            // Tapping the like-count area opens the list of users who liked the post.
            view_likecountparent = view.findViewById(R.id.post_footer_likecountparent);
            view_likecountparent.setOnClickListener(this);
            txtview_like.setGravity(Gravity.CENTER);

            // The flipper is expected to hold the like icon and the progress bar; showLikePorgress
            // and likePost switch between them with showNext.
            flipper = (ViewFlipper) view.findViewById(R.id.post_footer_likeswitcher);
            progressBar = (ProgressBar) view.findViewById(R.id.post_footer_like_progress);

            imgview_comment.setOnClickListener(this);
            imgview_like.setOnClickListener(this);

            avatarLoader = AvatarLoader.getInstance();

            // Only attachment layouts contain this recycler view; when it is absent the attachment
            // row and its adapter are never created, and bindView skips attachments.
            this.recyclerView = (RecyclerView) view.findViewById(R.id.layout_attachments_recyclerview);
            if (this.recyclerView != null) {
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                        mContext, LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(linearLayoutManager);

                short padding =
                        (short) PostAdapter.this.resources.getDimension(R.dimen.wall_value_5);

                this.layout_attachment2 =
                        (LinearLayout) view.findViewById(R.id.layout_attachmentview2);
                this.layout_attachment2.setPadding(padding, padding, padding, padding);


                attachmentAdapter = new AttachmentAdapter(mContext);
                // Takes the callback the adapter holds at the moment this holder is built.
                attachmentAdapter.postCallback = PostAdapter.this.postCallback;
                recyclerView.setAdapter(attachmentAdapter);
            }

            // In night mode, links in the message text are drawn white.
            if (PostAdapter.this.wallConfig.isNightMode()) {
                txtview_message.setLinkTextColor(Color.WHITE);
            }

        }

        /**
         * Fills the shared widgets from post, which bindView in the adapter must have set first.
         */
        protected void bindView(View view) {
            txtview_name.setText(post.name);
            txtview_subject.setText(post.post_subject);
            txtview_message.setText(post.post_message);
            txtview_time.setText(WallUtils.getFormattedDate(post.getPost_date()));

            // The subject is hidden with GONE so it takes no space when empty.
            if (post.isSubjectEmpty()) {
                txtview_subject.setVisibility(View.GONE);
            } else
                txtview_subject.setVisibility(View.VISIBLE);


            avatarLoader.displayAvatar(post.post_by, post.name, imgview_avatar);

            // A zero comment count shows an empty label rather than "0".
            if (post.comments_count == 0) {
                txtview_comment.setText("");
            } else
                txtview_comment.setText(post.comments_count + "");

            // A zero like count hides the label entirely; any other count is shown as plain text.
            if (post.like_count == 0) {
                txtview_like.setVisibility(View.GONE);
            } else {
                txtview_like.setVisibility(View.VISIBLE);
                txtview_like.setText(post.like_count + "");
            }


            if (post.is_liked) {
                imgview_like.setImageResource(R.drawable.icon_wall_liked);
            } else
                imgview_like.setImageResource(R.drawable.icon_wall_like);

            // Restores the progress state for a like request still pending for this post id, since
            // the row may have been reused while the request ran.
            showLikePorgress(Post.containsInLike(post.post_id));

            // Recycled rows keep views from the previous post, so the download rows are removed
            // and the adapter reset before the new attachments are added.
            if (recyclerView != null) {
                layout_attachment2.removeAllViews();
                try {
                    attachmentAdapter.initialize();
                    attachmentAdapter.notifyDataSetChanged();

                    // Photos and videos go to the recycler view, other files get a download row
                    JSONArray array = new JSONArray();
                    JSONArray jsonArray = new JSONArray(post.attchments);
                    // Each attachment object is bound to a PostAttachments to test its kind; photo
                    // and video objects are passed on unchanged to the horizontal recycler, others
                    // become download rows. A parse failure is silently ignored.
                    for (short i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        PostAttachments postAttachments = new PostAttachments();
                        postAttachments.bind(object);
                        if (postAttachments.isPhoto() || postAttachments.isVideo())
                            array.put(object);
                        else
                            initalizeOtherAttachments(postAttachments);

                    }
                    attachmentAdapter.attachments = array;
                    attachmentAdapter.notifyDataSetChanged();
                } catch (JSONException je) {
                }
            }

        }

        /**
         * Routes a click by comparing the clicked view with the stored widgets: comment icon, like
         * icon (toggles by current like state), like-count area, or header.
         */
        @Override
        public void onClick(View v) {
            if (imgview_comment == v) {
                postCallback.showComments(post.post_id);
            } else if (imgview_like == v) {
                if (post.is_liked) {
                    unlikePost();
                } else
                    likePost();
            } else if (view_likecountparent == v) {
                postCallback.showUsers(post.liked);
            } else if (view_header == v&&allowUserPost) {
                Intent intent = new Intent(mContext, Activity_WallUser.class);
                intent.putExtra("com.srimax.outputwall.userid", post.post_by);
                intent.putExtra("com.srimax.outputwall.displayname", post.name);
                mContext.startActivity(intent);
            }
        }

        /**
         * Always consumes the long press, even when showPopup decides not to show a menu.
         */
        @Override
        public boolean onLongClick(View v) {
            showPopup(v);
            return true;
        }

        /**
         * The only handled item is delete; it still returns true for any item.
         */
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            if (item.getItemId() == R.id.menu_postoptions_delete) {
                // The confirmation dialog opens 200 ms later on the adapter's handler rather than
                // inside the menu callback; mContext must be an Activity for the cast. Confirming
                // calls post.deleterequest().
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityUtil.showConfirmationDialog((Activity) mContext,
                                "Delete this post?", null, "DELETE", "CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        post.deleterequest();
                                    }
                                });
                    }
                }, 200);
            }
            return true;
        }

        /**
         * Makes the flipper show the progress bar when a request is pending and the like icon
         * otherwise, stepping only when the current child differs, so repeated calls do not toggle
         * it.
         */
        private void showLikePorgress(boolean showProgress) {
            if (showProgress) {
                if (flipper.getCurrentView() == imgview_like)
                    flipper.showNext();
            } else if (flipper.getCurrentView() == progressBar)
                flipper.showNext();
        }

        /**
         * Flips from the like icon to the progress bar before sending the request.
         */
        private void likePost() {
            flipper.showNext();
            post.like();
        }

        private void unlikePost() {
            flipper.showNext();
            post.unlike();
        }

        /**
         * The delete menu is shown only when the post reports delete permission.
         */
        private void showPopup(View view) {
            if (post.permissionToDelete()) {
                PopupMenu popupMenu = new PopupMenu(mContext, view);
                popupMenu.setGravity(Gravity.CENTER);
                popupMenu.inflate(R.menu.menu_postoptions);
                popupMenu.setOnMenuItemClickListener(this);
                popupMenu.show();
            }
        }

        /**
         * Builds one horizontal row with an attachment icon and the file name, and appends it to
         * layout_attachment2. The download URL is derived from the attachment's encrypt_key and
         * kept in the text view's tag for the click handler.
         */
        private void initalizeOtherAttachments(final PostAttachments postAttachments) {
            short padding =
                    (short) PostAdapter.this.resources.getDimension(R.dimen.wall_value_5);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayout = new LinearLayout(mContext);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.topMargin = padding;
            ImageView image = new ImageView(PostAdapter.this.mContext);
            image.setLayoutParams(layoutParam);
            image.setImageResource(R.drawable.icon_post_attachment);
            linearLayout.addView(image);

            LinearLayout.LayoutParams layoutParameter = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParameter.gravity = Gravity.CENTER_VERTICAL;
            layoutParameter.leftMargin = padding;
            TextView textView = new TextView(PostAdapter.this.mContext);
            textView.setLayoutParams(layoutParameter);
            textView.setTextColor(Color.BLACK);
            textView.setText(postAttachments.file_name);
            textView.setTag(PostAdapter.this.wallConfig.getAttachmentUrl(postAttachments.encrypt_key));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = (String) v.getTag();
                    // The saved file name joins name and type with a dot, so file_name "report"
                    // with file_type "pdf" downloads as "report.pdf".
                    new AsyncDownload(PostAdapter.this.mContext, "Downloading ....").
                            execute(url, postAttachments.file_name + "." + postAttachments.file_type);
                }
            });
            linearLayout.addView(textView);
            layout_attachment2.addView(linearLayout);
        }


    }

    /**
     * Message rows need nothing beyond the shared binding.
     */
    private class MessageViewHolder extends ViewHolder {

        public MessageViewHolder(View view) {
            super(view);
        }

        @Override
        protected void bindView(View view) {
            super.bindView(view);
        }
    }

    /**
     * Poll row: builds a radio group or a checkbox list from the poll's answers, or a result view
     * once the user has voted. The dynamic group is inserted into the poll layout and removed
     * again on the next bind.
     */
    private class PollViewHolder extends ViewHolder {

        protected TextView txtview_question = null;
        protected Button button_submit = null;

        private LinearLayout layout_pollview = null;

        private ProgressBar pbar_vote = null;

        /**
         * Answer ids selected so far, sent as the vote by submitVote.
         */
        private ArrayList<String> votedidArray = null;

        private RadioGroup radioGroup = null;
        private LinearLayout checkboxGroup = null;
        private LinearLayout resultLayout = null;

        public PollViewHolder(View view) {
            super(view);

            layout_pollview = (LinearLayout) view.findViewById(R.id.layout_post_pollview);
            txtview_question = (TextView) view.findViewById(R.id.layout_post_poll_question);
            button_submit = (Button) view.findViewById(R.id.layout_post_poll_submit);
            button_submit.setOnClickListener(submitVote);
            pbar_vote = (ProgressBar) view.findViewById(R.id.layout_post_pollview_progressbar);
            this.votedidArray = new ArrayList<>();

        }

        /**
         * Poll text is shown in the question view, so the shared message view is emptied and
         * hidden.
         */
        @Override
        protected void bindView(View view) {
            super.bindView(view);
            this.txtview_message.setText("");
            this.txtview_message.setVisibility(View.GONE);
            // Selections and the progress state from a previously bound post must not carry over
            // to this one.
            this.votedidArray.clear();
            showProgress(false);
            txtview_question.setText(post.post_message);
            // Each of the three dynamic views is removed and its field nulled so only the view
            // built below is present.
            if (checkboxGroup != null) {
                checkboxGroup.removeAllViews();
                layout_pollview.removeView(checkboxGroup);
                checkboxGroup = null;
            }
            if (radioGroup != null) {
                radioGroup.removeAllViews();
                layout_pollview.removeView(radioGroup);
                radioGroup = null;
            }
            if (resultLayout != null) {
                resultLayout.removeAllViews();
                layout_pollview.removeView(resultLayout);
                resultLayout = null;
            }

            // Results are shown only when post_input is non-empty and the post is marked voted;
            // otherwise the voting controls are built.
            if (!post.post_input.isEmpty() && post.is_voted) {
                button_submit.setVisibility(View.GONE);
                pbar_vote.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(post.post_content);
                    JSONArray jsonArray = jsonObject.getJSONArray("answers");
                    final String post_input = post.post_input;

                    createResultView(jsonArray, post_input);
                    // Inserted at index 1 so it sits right after the first child of the poll
                    // layout.
                    layout_pollview.addView(resultLayout, 1);
                } catch (JSONException je) {
                }

            } else {
                try {
                    JSONObject jsonObject = new JSONObject(post.post_content);

                    boolean multiplechoice = true;

                    // multiple_choice may arrive as a string or a boolean: the string "0" means
                    // single choice and any other string means multiple, while a boolean is used
                    // as is. A missing key throws, so no group is added.
                    if (jsonObject.get("multiple_choice") instanceof String) {
                        if (jsonObject.getString("multiple_choice").equalsIgnoreCase("0"))
                            multiplechoice = false;
                    } else
                        multiplechoice = jsonObject.getBoolean("multiple_choice");

                    if (multiplechoice) {
                        createCheckboxgroup(jsonObject.getJSONArray("answers"));
                        layout_pollview.addView(checkboxGroup, 1);
                    } else {
                        createRadioGroup(jsonObject.getJSONArray("answers"));
                        layout_pollview.addView(radioGroup, 1);
                    }
                    // Shows the progress bar instead of the submit button while a vote for this
                    // post is still pending.
                    showProgress(Post.containsInVoteCollection(post.post_id));
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }

        /**
         * Builds a vertical radio group padded by wall_value_8, one button per answer, with each
         * answer's id kept in the button's tag.
         */
        private void createRadioGroup(JSONArray jsonArray) throws JSONException {
            short size = (short) PostAdapter.this.resources.getDimension(R.dimen.wall_value_8);
            radioGroup = new RadioGroup(PostAdapter.this.mContext);
            radioGroup.setOrientation(RadioGroup.VERTICAL);
            radioGroup.setPadding(size, size, size, size);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton button = (RadioButton) group.findViewById(checkedId);
                    // The checked option's id is inserted at index 0, so the first entry is always
                    // the latest choice.
                    votedidArray.add(0, (String) button.getTag());

                }
            });
            for (short i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                RadioButton radioButton = new RadioButton(PostAdapter.this.mContext);
                radioButton.setTag(jsonObject.getString("id"));
                radioButton.setText(jsonObject.getString("answer"));
                radioGroup.addView(radioButton);

            }
        }

        /**
         * Builds a vertical list of checkboxes, one per answer, each tagged with its answer id.
         */
        private void createCheckboxgroup(JSONArray jsonArray) throws JSONException {
            final short size = (short) PostAdapter.this.resources.getDimension(R.dimen.wall_value_8);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            this.checkboxGroup = new LinearLayout(PostAdapter.this.mContext);
            this.checkboxGroup.setLayoutParams(params);
            this.checkboxGroup.setOrientation(LinearLayout.VERTICAL);
            for (short i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CheckBox checkBox = new CheckBox(PostAdapter.this.mContext);
                checkBox.setTag(jsonObject.getString("id"));
                checkBox.setText(jsonObject.getString("answer"));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking adds the id and unchecking removes its first occurrence, so the
                        // list mirrors the checked boxes.
                        if (isChecked)
                            votedidArray.add((String) buttonView.getTag());
                        else
                            votedidArray.remove((String) buttonView.getTag());
                    }
                });
                checkboxGroup.addView(checkBox);
            }
        }

        /**
         * Counts votes per answer from post_input and adds one PollResultView per answer, scaled
         * to the highest count.
         */
        private void createResultView(JSONArray jsonArray, String post_input) throws JSONException {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            resultLayout = new LinearLayout(PostAdapter.this.mContext);
            resultLayout.setLayoutParams(params);
            resultLayout.setOrientation(LinearLayout.VERTICAL);
            // Comma-separated entries of the form "<key>#<answer number>", answers numbered from 1
            String[] chunks = post_input.split(",");
            short[] voteArray = new short[jsonArray.length()];
            short MAX = 0;
            for (String chunk : chunks) {
                String[] chunkChildren = chunk.split("#");
                // Example: with three answers and post_input "a#1,b#3,c#1", counts become 2, 0, 1
                // and MAX is 2. Entries without exactly one "#" are skipped.
                if (chunkChildren.length == 2) {
                    int pos;
                    try {
                        pos = Integer.parseInt(chunkChildren[1].trim()) - 1;
                    } catch (NumberFormatException nfe) {
                        continue;
                    }
                    // Non-numeric and out-of-range answer numbers are skipped, so a malformed
                    // entry cannot index past the answers.
                    if (pos < 0 || pos >= voteArray.length)
                        continue;
                    voteArray[pos] = (short) (voteArray[pos] + 1);
                    if (voteArray[pos] > MAX)
                        MAX = voteArray[pos];
                }
            }
            for (short i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                PollResultView pollResultView = new PollResultView(PostAdapter.this.mContext);
                pollResultView.setAnswer(jsonObject.getString("answer"));
                pollResultView.setCount(voteArray[i]);
                pollResultView.setProgress(voteArray[i]);
                // Bars are scaled to the largest count, so the most-voted answer fills its bar;
                // MAX stays 0 when no entry was counted.
                pollResultView.setMaxProgress(MAX);
                resultLayout.addView(pollResultView);
            }
        }

        /**
         * Requires at least one selection; otherwise it shows a toast and sends nothing.
         */
        private View.OnClickListener submitVote = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PollViewHolder.this.votedidArray.size() == 0)
                    ActivityUtil.showToast(PostAdapter.this.mContext, "Select any one option !");
                else {
                    post.pollVote(votedidArray);
                    showProgress(true);
                }

            }
        };

        /**
         * Switches between the submit button and the vote progress bar.
         */
        private void showProgress(boolean showProgress) {
            if (showProgress) {
                this.button_submit.setVisibility(View.GONE);
                this.pbar_vote.setVisibility(View.VISIBLE);
            } else {
                this.button_submit.setVisibility(View.VISIBLE);
                this.pbar_vote.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Award row: shows the award image and a horizontal list of award holders read from the post.
     */
    private class AwardViewHolder extends ViewHolder {
        private ImageView imgview_award = null;
        private ImageView imgview_arrow = null;

        private ImageView imgview_awardavatar = null;
        private TextView txtview_awardavatarname = null;

        private RecyclerView recyclerView = null;
        private AwardHolderAdapter awardHolderAdapter = null;

        public AwardViewHolder(View view) {
            super(view);
            this.imgview_award = (ImageView) view.findViewById(R.id.layout_post_awardview_award);
            this.imgview_arrow = (ImageView) view.findViewById(R.id.layout_post_awardview_arrow);

            this.recyclerView = (RecyclerView) view.findViewById(R.id.layout_awardview_recyclerview);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                    mContext, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);

            awardHolderAdapter = new AwardHolderAdapter(mContext);
            recyclerView.setAdapter(awardHolderAdapter);
        }

        @Override
        protected void bindView(View view) {
            super.bindView(view);
            // The drawable comes from the post's Award.
            Award award = post.getAward();
            imgview_award.setImageResource(award.getAwardDrawable());
            try {
                // award_username must be a JSON array string; a parse failure is silently ignored.
                awardHolderAdapter.awardHolderArray = new JSONArray(post.award_username);
                awardHolderAdapter.notifyDataSetChanged();
            } catch (JSONException je) {

            }
        }

    }

    /**
     * Announcement row built on the message layouts: tints the parent background and inserts an
     * acknowledge footer with a count badge and a switcher between the ack and acked views.
     */
    private class AnnouncementViewHolder extends ViewHolder {

        private LinearLayout parentlayout = null;
        private Button button_acknowledge = null;
        private ViewSwitcher switcher_ackfooter = null;
        private ProgressBar progressbar_ackfooter = null;
        private View view_ack = null;
        private View view_acked = null;
        private TextView txtview_ackcount = null;

        public AnnouncementViewHolder(View view) {
            super(view);
            // The plain and attachment message layouts use different parent ids, so the second is
            // tried when the first is missing.
            parentlayout = (LinearLayout) view.findViewById(R.id.layout_post_message_parent);
            if (parentlayout == null)
                parentlayout = (LinearLayout) view.
                        findViewById(R.id.layout_post_messageattachments_parent);
            parentlayout.setBackgroundColor(ContextCompat
                    .getColor(mContext, R.color.wall_announcementbackground));

            RelativeLayout ackfooter = (RelativeLayout) inflater.inflate
                    (R.layout.layout_post_ackfooter, parentlayout, false);
            // The footer is inserted as the third child of the parent layout.
            parentlayout.addView(ackfooter, 2);


            this.txtview_ackcount = (TextView) ackfooter.findViewById
                    (R.id.layout_post_ackfooter_ackcount);
            txtview_ackcount.setBackgroundResource(R.drawable.wall_ripplecircle);
            txtview_ackcount.setTextColor(Color.WHITE);
            txtview_ackcount.setGravity(Gravity.CENTER);
            txtview_ackcount.setOnClickListener(countClickListener);

            switcher_ackfooter = (ViewSwitcher) ackfooter.findViewById
                    (R.id.layout_post_ackfooter_switcher);
            view_ack = switcher_ackfooter.findViewById(R.id.layout_post_ackfooter_ackview);
            view_acked = switcher_ackfooter.findViewById(R.id.layout_post_ackfooter_ackedview);
            button_acknowledge = (Button) switcher_ackfooter.findViewById
                    (R.id.layout_post_ackfooter_ackbutton);
            button_acknowledge.setOnClickListener(onClickListener);
            progressbar_ackfooter = (ProgressBar) switcher_ackfooter.findViewById
                    (R.id.layout_post_ackfooter_ackprogress);

        }

        /**
         * Order of cases: an acknowledged post shows the acked view; otherwise empty content hides
         * the footer; otherwise the ack view is shown only when ack_required is the string "1".
         */
        @Override
        protected void bindView(View view) {
            super.bindView(view);
            if (post.ack_count == 0) {
                txtview_ackcount.setVisibility(View.GONE);
            } else {
                txtview_ackcount.setVisibility(View.VISIBLE);
                txtview_ackcount.setText(post.ack_count + "");
            }
            // The acked view wins regardless of ack_required.
            if (post.is_acknowledge) {
                this.switcher_ackfooter.setVisibility(View.VISIBLE);
                showAckedView();
            } else {
                if (post.post_content.isEmpty())
                    this.switcher_ackfooter.setVisibility(View.GONE);
                else {
                    switcher_ackfooter.setVisibility(View.VISIBLE);
                    try {
                        JSONObject jsonObject = new JSONObject(post.post_content);
                        // When ack_required is missing or not "1", the footer stays visible and
                        // the switcher keeps its current child.
                        if (jsonObject.has("ack_required") &&
                                jsonObject.getString("ack_required").equals("1"))
                            showAckView();
                    } catch (JSONException je) {
                    }
                }
            }
        }

        /**
         * Steps the switcher only when it is not already on the acked view, so repeated binds
         * leave it in place.
         */
        private void showAckedView() {
            if (switcher_ackfooter.getCurrentView() != view_acked)
                switcher_ackfooter.showNext();
        }

        /**
         * Shows the ack view and restores the progress bar when an acknowledge request for this
         * post is still pending.
         */
        private void showAckView() {
            if (switcher_ackfooter.getCurrentView() != view_ack)
                switcher_ackfooter.showNext();
            showProgress(Post.containsInAck(post.post_id));
        }

        /**
         * Sends the acknowledgement and replaces the button with the progress bar.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post.acknowledge();
                showProgress(true);
            }
        };

        /**
         * Tapping the count badge opens the list of users who acknowledged.
         */
        private View.OnClickListener countClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postCallback.showUsers(post.ack);
            }
        };

        /**
         * Switches between the acknowledge button and its progress bar inside the ack view.
         */
        private void showProgress(boolean showProgress) {
            if (showProgress) {
                this.progressbar_ackfooter.setVisibility(View.VISIBLE);
                this.button_acknowledge.setVisibility(View.GONE);
            } else {
                this.progressbar_ackfooter.setVisibility(View.GONE);
                this.button_acknowledge.setVisibility(View.VISIBLE);
            }

        }
    }

}
