/*
 * Backs a user-profile list in which position 0 holds the user's id as a String and drives the
 * avatar and personal-message row. Every later position holds a Pair whose key picks a holder for
 * name, group name, email, mobile or device information. getView inflates one of two layouts,
 * chooses the holder by key, stores it as the view's tag, and then either fills the avatar row
 * directly or calls the holder's bind. Edits go back through the UserInfoCallback when the user
 * taps their own avatar or message, or confirms an email or mobile dialog. Device rows add
 * clickable Sign Out and Location spans that sign out other devices or open a map.
 */
package adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import callbacks.UserInfoCallback;

import database.DataBaseAdapter;

import dialogbox.InputBox;

import general.DeviceInfo;
import general.Pair;
import general.UserFormatUtils;

import java.util.ArrayList;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

import util.ActivityUtil;

public class UserInfoAdapter extends BaseAdapter implements View.OnClickListener {
    public static final String DEVICEINFO = "DeviceInfo";
    private final String COLOR = "#3399FF";
    private final int TXTSIZE = 16;

    private ArrayList<Object> data = null;
    private Context mContext = null;
    private MyApplication app = null;
    private LayoutInflater inflater = null;
    /**
     * Holder of the row currently being built. getView reassigns it on every call, so it is only
     * meaningful inside that call.
     */
    private ViewHolder viewholder = null;
    private Bitmap bmp_avatar = null;
    private UserInfoCallback callback = null;
    private Bitmap bmp_cmnavatar = null;
    /**
     * Message shown under another user's avatar. Null or empty hides that row.
     */
    private String psnlMsg = "";
    /**
     * One builder reused for the placeholder message. It is cleared before each use so spans from
     * an earlier bind do not pile up.
     */
    private SpannableStringBuilder spn = null;
    private DataBaseAdapter dbAdapter = null;
    private Resources resources = null;
    /**
     * These defaults are replaced by localized strings in the constructor.
     */
    private String signout = "Sign Out";
    private String MSGINFO = "Set Personal Message here";
    private Drawable bmp_largeavatar = null;
    /**
     * True when the shown profile is the signed-in user's own. It gates the edit icons and the
     * Sign Out links.
     */
    private boolean myprofile = false;
    private String readableTxtColor = null;

    public UserInfoAdapter(Context context, ArrayList<Object> data, UserInfoCallback callback) {
        this.data = data;
        mContext = context;
        app = (MyApplication) mContext.getApplicationContext();
        dbAdapter = app.getDataBaseAdapter();
        inflater = LayoutInflater.from(mContext);
        this.callback = callback;
        bmp_cmnavatar = app.getCommonAvatar();
        spn = new SpannableStringBuilder();

        resources = mContext.getResources();
        bmp_largeavatar = resources.getDrawable(R.drawable.icon_man_large);
        signout = resources.getString(R.string.sign_out);
        MSGINFO = resources.getString(R.string.set_personal_message_here);
        readableTxtColor = resources.getString(R.string.util_readable_txt_color);
    }

    public void setPersonalMessage(String psnlMsg) {
        this.psnlMsg = psnlMsg;
    }

    public void setMyprofile(boolean myprofile) {
        this.myprofile = myprofile;
    }

    public boolean isMyprofile() {
        return myprofile;
    }

    /**
     * Edit icons for email and mobile appear only on the user's own profile, and only when the
     * application flag editMailMobile also allows it.
     */
    private boolean isAllowToEdit() {
        if (myprofile && app.editMailMobile) {
            return true;
        }
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Each position is its own view type, so a recycled convertView was always built for the
        // same position. Returning 1 covers an empty list, because the type count must be at least
        // 1.
        return getCount() == 0 ? 1 : getCount();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        short viewtype = (short) getItemViewType(position);

        if (convertView == null) {
            // Position 0 uses the photo layout. Its click listeners are attached once here, and
            // onClick filters clicks by tag.
            if (viewtype == 0) {
                convertView = inflater.inflate(R.layout.info_photo, null);
                viewholder = new ViewHolder();
                viewholder.imgview = (ImageView) convertView.findViewById(R.id.userinfo_photo);
                viewholder.imgview.setOnClickListener(this);
                viewholder.txtview = (TextView) convertView.findViewById(R.id.userinfo_psnlmsg);
                viewholder.txtview.setOnClickListener(this);
            } else {
                convertView = inflater.inflate(R.layout.info_other_label_image, null);

                // The key decides which holder subclass wraps the view. Name and group name share
                // the base holder because they need no bind step.
                switch (((Pair) data.get(position)).getKey()) {
                    case "groupname":
                    case "name": {
                        viewholder = new ViewHolder(convertView);
                        break;
                    }
                    case "email": {
                        viewholder = new EmailViewHolder(convertView);
                        break;
                    }
                    case "mobile": {
                        viewholder = new MobileViewHolder(convertView);
                        break;
                    }
                    case DEVICEINFO: {
                        viewholder = new DeviceInfoHolder(convertView);
                        break;
                    }
                }

            }
            // The holder is kept as the view's tag so a reused convertView skips the view lookups.
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        // Set on every call, because holders read their data through this index in bind and in
        // their click handlers.
        viewholder.position = position;
        if (position == 0) {
            // The cache lookup is keyed by the id string at position 0. A result identical to the
            // shared common avatar means the user has no picture of their own, so the large
            // default icon is shown centered instead.
            bmp_avatar = app.getBitmapFromMemCache((String) getItem(position));
            if (bmp_avatar != bmp_cmnavatar) {
                // Smaller pictures are scaled up to a CROPSIZE square before display, so the scale
                // type chosen below sees the final height.
                if (bmp_avatar.getHeight() < MyApplication.CROPSIZE) {
                    bmp_avatar = getResizedBitmap(bmp_avatar, MyApplication.CROPSIZE, MyApplication.CROPSIZE);
                }

                viewholder.imgview.setScaleType(app.getScaleType(bmp_avatar.getHeight(), MyApplication.CROPSIZE));
                viewholder.imgview.setImageBitmap(bmp_avatar);
            } else {
                viewholder.imgview.setScaleType(ImageView.ScaleType.CENTER);
                viewholder.imgview.setImageDrawable(bmp_largeavatar);
            }

            // Both views carry the id so onClick can tell the user's own profile from someone
            // else's.
            viewholder.imgview.setTag(getItem(position));
            viewholder.txtview.setTag(getItem(position));
            // On the user's own profile the message comes from the database adapter. An empty
            // message is replaced by the tinted prompt, so there is always something to tap.
            if (((String) getItem(position)).equalsIgnoreCase(dbAdapter.myjabberid)) {
                viewholder.txtview.setVisibility(View.VISIBLE);
                if (dbAdapter.personalmsg.isEmpty()) {
                    spn.clear();
                    spn.clearSpans();
                    spn.append(MSGINFO);
                    spn.setSpan(UserFormatUtils.getInstance(app).fgcspn_persnalmsg, 0, MSGINFO.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewholder.txtview.setText(spn);
                } else {
                    viewholder.txtview.setText(dbAdapter.personalmsg);
                }
            } else {
                // Other users' messages come from setPersonalMessage, and the row is hidden when
                // there is none.
                if (psnlMsg != null && !psnlMsg.isEmpty()) {
                    viewholder.txtview.setText(psnlMsg);
                    viewholder.txtview.setVisibility(View.VISIBLE);
                } else {
                    viewholder.txtview.setVisibility(View.GONE);
                }
            }
        } else {
            Pair pair = (Pair) data.get(position);
            Log.v("Userinfo ", "key " + pair.getKey() + ", value " + pair.getValue());
            switch (pair.getKey()) {
                case "name":
                case "groupname": {
                    // Name rows show plain text and hide the edit icon. Every other key delegates
                    // to the holder's bind.
                    viewholder.txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXTSIZE);
                    viewholder.txtview.setText(pair.getValue());
                    viewholder.imgview.setVisibility(View.GONE);
                    break;
                }
                default: {
                    viewholder.bind();
                    break;
                }
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View imgview) {
        // A click acts only when the tagged id matches the signed-in id, ignoring case. The view
        // type then decides between choosing a new picture and editing the message.
        if (((String) imgview.getTag()).equalsIgnoreCase(app.getDataBaseAdapter().myjabberid)) {
            if (imgview instanceof ImageView) {
                callback.chooseProfileImage();
            } else if (imgview instanceof TextView) {
                callback.editPersonalMessage();
            }
        }
    }

    /**
     * Base holder whose bind does nothing, which is why name rows are filled in getView instead.
     */
    private class ViewHolder {
        protected ImageView imgview = null;
        protected TextView txtview = null;
        protected int position = -1;

        public ViewHolder() {

        }

        public ViewHolder(View convertview) {
            txtview = (TextView) convertview.findViewById(R.id.info_other_label_image_txtview);
            imgview = (ImageView) convertview.findViewById(R.id.info_other_label_image_imgview);
            // Link movement makes the clickable spans added by subclasses respond to taps.
            txtview.setTextColor(Color.parseColor(readableTxtColor));
            txtview.setMovementMethod(LinkMovementMethod.getInstance());
        }

        public void bind() {

        }
    }

    private class MobileViewHolder extends ViewHolder implements View.OnClickListener {

        private InputBox inputBox = null;

        public MobileViewHolder(View converview) {
            super(converview);
            imgview.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // Both pairs are final so the dialog callback can use them after this method returns.
            // Index 5 is read as the email pair, so the update call resends the current email
            // together with the new number.
            final Pair pair = (Pair) data.get(position);
            final Pair pair_email = (Pair) data.get(5);


            inputBox = new InputBox(mContext, resources.getString(R.string.mobile));
            inputBox.setOkButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty entry only shows a toast, and the callback is not called.
                    if (inputBox.getInputText().isEmpty()) {
                        ActivityUtil.showToast(mContext, resources.getString(R.string.mobile_number_is_empty));
                    } else {
                        callback.updateEmailAndMobile(pair_email.getValue(), inputBox.getInputText());
                    }
                }
            });
            inputBox.setCancelButton(resources.getString(R.string.cancel), null);
            inputBox.setHintText(resources.getString(R.string.enter_mobile_number));
            inputBox.setInputText(pair.getValue());
            // Restricts the keyboard to digits.
            inputBox.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            inputBox.show();
        }

        public void bind() {
            txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXTSIZE);
            String text = ((Pair) data.get(position)).getValue();
            // An empty value shows a dashed placeholder instead of blank space.
            if (text.isEmpty()) {
                text = "- - - - - - -";
                txtview.setText(text);
            } else {
                SpannableString spannableString = new SpannableString(text);
                // Phone-number matches become tel: links. The standard match and transform filters
                // decide which digit runs qualify and strip formatting from the link target.
                Linkify.addLinks(spannableString, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
                txtview.setText(spannableString);
            }
            if (isAllowToEdit()) {
                imgview.setVisibility(View.VISIBLE);
            } else {
                imgview.setVisibility(View.GONE);
            }
        }
    }

    private class EmailViewHolder extends ViewHolder implements View.OnClickListener {

        private InputBox inputBox = null;

        public EmailViewHolder(View converview) {
            super(converview);
            imgview.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final Pair pair = (Pair) data.get(position);
            // Index 4 is read as the mobile pair, so the update sends the new email together with
            // the current number.
            final Pair pair_mobile = (Pair) data.get(4);

            inputBox = new InputBox(mContext, resources.getString(R.string.e_mail));
            inputBox.setOkButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (inputBox.getInputText().isEmpty()) {
                        ActivityUtil.showToast(mContext, resources.getString(R.string.e_mail_is_empty));
                    } else {
                        callback.updateEmailAndMobile(inputBox.getInputText(), pair_mobile.getValue());
                    }

                }
            });
            inputBox.setCancelButton(resources.getString(R.string.cancel), null);
            inputBox.setHintText(resources.getString(R.string.enter_email_address));
            inputBox.setInputText(pair.getValue());
            inputBox.show();
        }

        public void bind() {
            // Any exception while binding leaves the row blank with no edit icon, instead of
            // propagating out of getView.
            try {
                txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXTSIZE);
                String text = ((Pair) data.get(position)).getValue();
                if (text.isEmpty()) {
                    text = "- - - - - - -";
                    txtview.setText(text);
                } else {
                    SpannableString spannableString = new SpannableString(text);
                    Linkify.addLinks(spannableString, Linkify.EMAIL_ADDRESSES);
                    txtview.setText(spannableString);
                }
                if (isAllowToEdit()) {
                    imgview.setVisibility(View.VISIBLE);
                } else {
                    imgview.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                txtview.setText("");
                imgview.setVisibility(View.GONE);
            }
        }
    }

    private void fillData(ViewHolder holder, Pair pair) {
        holder.txtview.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

        if ("mobile".equalsIgnoreCase(pair.getKey())) {
            holder.txtview.setText(Html.fromHtml("<font color='" + COLOR +
                    "'>Mobile</font><br/><big><font color='" +
                    "#000000'>" + pair.getValue() + "</font></big>"));
        } else {
            viewholder.txtview.setText(Html.fromHtml("<font color='" + COLOR +
                    "'>Email</font><br/><big><font color='" +
                    "#000000'>" + pair.getValue() + "</font></big>"));
        }
    }

    /**
     * Scales by separate width and height factors, so the aspect ratio is not kept. For example, a
     * bitmap 50 wide and 40 tall resized to 200 by 200 uses factors 4 and 5. Filtering is enabled
     * for smoother scaling.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

    private class DeviceInfoHolder extends ViewHolder {

        private Pair pair = null;
        private ArrayList<DeviceInfo> collections = null;
        private UserFormatUtils userFormatUtils = null;
        private Bitmap bmp_nid = null;

        public DeviceInfoHolder(View convertView) {
            super(convertView);
            userFormatUtils = UserFormatUtils.getInstance();
        }

        public void bind() {
            imgview.setVisibility(View.GONE);
            txtview.setTextSize(TypedValue.COMPLEX_UNIT_SP, TXTSIZE - 1);
            pair = (Pair) data.get(position);
            // This list is the same object the Pair holds, so removing a device from it in
            // MyClickableSpan changes what the next bind shows.
            collections = (ArrayList<DeviceInfo>) pair.getObject();
            // Cleared first because the loop below only appends.
            txtview.setText("");

            for (DeviceInfo deviceInfo : collections) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(deviceInfo.getMessage() + "\n");
                // A nonzero network id draws a network icon as an image span over the first
                // character of the message. Night mode uses the white variant.
                if (deviceInfo.networkid != 0) {
                    if (app.isNightMode(resources)) {
                        bmp_nid = userFormatUtils.getNidBitmapWhite(deviceInfo.networkid);
                    } else {
                        bmp_nid = userFormatUtils.getNidBitmap(deviceInfo.networkid);
                    }
                    builder.setSpan(new ImageSpan(app, bmp_nid, ImageSpan.ALIGN_BASELINE), 0, 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                txtview.append(builder);

                // On the user's own profile, devices with an id get a forced Location link and a
                // Sign Out link. On other profiles, or for devices without an id, the location is
                // shown only when the app is not in the member role.
                if (isMyprofile() && deviceInfo.deviceid != null) {
                    //"Sign Out" should not be shown for the current device.
                    if (!deviceInfo.iscurrentDevice) {
                        appendLocation(deviceInfo, true);
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                        spannableStringBuilder.append(signout + "\n\n");
                        MyClickableSpan myClickableSpan = new MyClickableSpan();
                        myClickableSpan.deviceInfo = deviceInfo;
                        myClickableSpan.deviceInfos = collections;
                        // The span covers only the Sign Out text, not the trailing blank lines.
                        spannableStringBuilder.setSpan(myClickableSpan, 0,
                                signout.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        txtview.append("    ");
                        txtview.append(spannableStringBuilder);
                    } else {
                        txtview.append("\n");
                    }
                } else {
                    appendLocation(deviceInfo, !app.isMemberRole());
                    txtview.append("\n");
                }
            }
        }

        private void appendLocation(DeviceInfo deviceInfo, boolean ischeck) {

            // Nothing is appended when the caller's role check fails or the device has no
            // location.
            if (!ischeck) {
                return;
            }

            if (deviceInfo.url_location == null) {
                return;
            }

            SpannableStringBuilder spanstr = new SpannableStringBuilder();
            spanstr.append("Location");
            DeviceLocationSpan deviceLocationSpan = new DeviceLocationSpan();
            deviceLocationSpan.deviceInfo = deviceInfo;
            // The range 0 to 8 covers the whole word Location.
            spanstr.setSpan(deviceLocationSpan, 0, 8,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtview.append("    ");
            txtview.append(spanstr);
        }
    }

    private class MyClickableSpan extends ClickableSpan {
        protected DeviceInfo deviceInfo = null;
        protected ArrayList<DeviceInfo> deviceInfos = null;

        @Override
        public void onClick(View view) {
            // Nothing is sent until the user confirms the dialog.
            ActivityUtil.showConfirmationDialog(mContext, deviceInfo.getDialogMessage(), null,
                    resources.getString(R.string.sign_out), resources.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After the sign-out request is sent, the device is removed from the
                            // shared list and the adapter rebinds, so the row disappears without
                            // reloading the data.
                            app.client.sendSignoutToDevice(deviceInfo.deviceid, dbAdapter.myjabberid);
                            deviceInfos.remove(deviceInfo);
                            notifyDataSetChanged();
                        }
                    });
        }
    }

    private class DeviceLocationSpan extends ClickableSpan {
        protected DeviceInfo deviceInfo = null;

        @Override
        public void onClick(View view) {

            String txt = ((Pair) data.get(1)).getValue() + "(" + deviceInfo.getDeviceDetail() + ")";
            // The stored location fills both the coordinate part and the query part of the geo
            // URI.
            Uri gmmIntentUri = Uri.parse("geo:" + deviceInfo.url_location + "?q=" + deviceInfo.url_location);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Targets the Google Maps app. resolveActivity returns null when no activity can
            // handle the intent, and then nothing is started instead of an exception being thrown.
            mapIntent.setPackage("com.google.android.apps.maps");

            if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(mapIntent);
            }
        }
    }
}
