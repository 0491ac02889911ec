/*
 * Keeps one shared set of text-styling resources for showing contacts' presence: color values,
 * foreground-color and image spans, decoded status and network icons, and localized mode labels.
 * One instance is built by initialize or lazily by getInstance(Context); its init decodes every
 * bitmap field, wraps six of them in image spans, calls reloadColors and replaces the English
 * label defaults with string resources. Callers then read spans, bitmaps and labels from that
 * instance, while getInstance() with no argument just returns whatever instance exists, or null
 * before the first setup. reloadColors can run again later to rebuild the color spans and the
 * shared static highlight and detail colors.
 */
package general;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import org.jivesoftware.smack.packet.Presence;

import srimax.outputmessenger.MyApplication;

import srp.livehelp.R;

/**
 * Used for Different color and styles in application
 */

public class UserFormatUtils {

    /**
     * The COLOR_ values are public, non-final statics, so any code may reassign them; spans built
     * afterwards, in reloadColors or in the factory methods below, take whatever value each field
     * holds at that moment.
     */
    public static int COLOR_ONLINE = Color.parseColor ( "#000000" );
    public static int COLOR_OFFLINE = Color.parseColor ( "#9c9e9c" );
    public static int COLOR_STATUS = Color.parseColor ( "#ff8c00" );
    public static int COLOR_STATUS_OFFLINE = Color.parseColor ( "#e5e5e5" );
    public static int COLOR_DETAILTEXT = Color.parseColor ( "#9c9e9c" );
    /**
     * Set only inside reloadColors, so it stays 0 (a fully transparent color) until some instance
     * has been initialized.
     */
    private static int COLOR_HIGHLIGHT;
    public static String TXT_ENG_ONLINE = "Online";
    public static String TXT_ENG_OFFLINE = "Offline";
    /**
     * The single instance: initialize always replaces it, while getInstance(Context) fills it only
     * when it is still null.
     */
    private static UserFormatUtils formatutils = null;
    private Bitmap bmp_user_mOffline;
    /**
     * These span objects are created once per reloadColors call and shared by reference; setting
     * the same span object twice on one Spannable moves it instead of adding a second range, so
     * callers that need several ranges should use the factory methods, which return a new span
     * each time.
     */
    public ForegroundColorSpan online_foregroundcolorspan = null;
    public ForegroundColorSpan white_foregroundcolorspan = null;
    public ForegroundColorSpan highlight_fgcspn = null;
    public ForegroundColorSpan offline_foregroundcolorspan = null;
    public ForegroundColorSpan status_foregroundcolorspan = null;
    public ForegroundColorSpan fgcspn_persnalmsg = null;

    public ImageSpan online_imagespan = null;
    public ImageSpan offline_imagespan = null;
    public ImageSpan status_imagespan = null;
    public ImageSpan announcement_imagespan = null;
    public ImageSpan status_mobilespan = null;
    public ImageSpan status_mobileonlinespan = null;
    public RelativeSizeSpan spn_personalmsg_size = null;

    /**
     * Each label starts as English text and is overwritten with a localized string in init; these
     * are the values getString(Presence.Mode) hands back.
     */
    private String AWAY = "Idle";
    private String XA = "Stepped Out";
    private String LUNCH = "Lunch";
    private String MEET = "Meeting";
    private String DND = "Busy";
    private String MOBILE = "Mobile";

    private String ONLINE = "Online";
    private String OFFLINE = "Offline";

    private Bitmap bitmap_offline = null;
    private Bitmap bitmap_online = null;
    private Bitmap bitmap_status = null;
    private Bitmap bitmap_announcement = null;
    private Bitmap bitmap_mobile = null;
    private Bitmap bitmap_mobile_online = null;
    /**
     * Network icons for ids 1 to 17, with the _w set below as the alternate variants, looked up by
     * getNidBitmap and getNidBitmapWhite.
     */
    private Bitmap bitmap_nid_one = null;
    private Bitmap bitmap_nid_two = null;
    private Bitmap bitmap_nid_three = null;
    private Bitmap bitmap_nid_four = null;
    private Bitmap bitmap_nid_five = null;
    private Bitmap bitmap_nid_six = null;
    private Bitmap bitmap_nid_seven = null;
    private Bitmap bitmap_nid_eight = null;
    private Bitmap bitmap_nid_nine = null;
    private Bitmap bitmap_nid_ten = null;
    private Bitmap bitmap_nid_eleven = null;
    private Bitmap bitmap_nid_twelve = null;
    private Bitmap bitmap_nid_thirteen = null;
    private Bitmap bitmap_nid_fourteen = null;
    private Bitmap bitmap_nid_fifteen = null;
    private Bitmap bitmap_nid_sixteen = null;
    private Bitmap bitmap_nid_seventeen = null;
    private Bitmap bmp_user_mOnline = null;
    private Bitmap bitmap_nid_one_w = null;
    private Bitmap bitmap_nid_two_w = null;
    private Bitmap bitmap_nid_three_w = null;
    private Bitmap bitmap_nid_four_w = null;
    private Bitmap bitmap_nid_five_w = null;
    private Bitmap bitmap_nid_six_w = null;
    private Bitmap bitmap_nid_seven_w = null;
    private Bitmap bitmap_nid_eight_w = null;
    private Bitmap bitmap_nid_nine_w = null;
    private Bitmap bitmap_nid_ten_w = null;
    private Bitmap bitmap_nid_eleven_w = null;
    private Bitmap bitmap_nid_twelve_w = null;
    private Bitmap bitmap_nid_thirteen_w = null;
    private Bitmap bitmap_nid_fourteen_w = null;
    private Bitmap bitmap_nid_fifteen_w = null;
    private Bitmap bitmap_nid_sixteen_w = null;
    private Bitmap bitmap_nid_seventeen_w = null;

    /**
     * Always builds a fresh instance, even if one exists; spans and bitmaps handed out earlier
     * still belong to the old instance and are not updated.
     */
    public static void initialize(Context context) {
        formatutils = new UserFormatUtils ();
        formatutils.init ( context );
    }

    /**
     * The context is used only when no instance exists yet; on later calls it is ignored and the
     * existing instance is returned unchanged.
     */
    public static UserFormatUtils getInstance(Context context) {
        if (formatutils == null) {
            formatutils = new UserFormatUtils ();
            formatutils.init ( context );
        }
        return formatutils;
    }

    /**
     * Returns null until initialize or getInstance(Context) has run at least once.
     */
    public static UserFormatUtils getInstance() {
        return formatutils;
    }

    /**
     * All work is eager: one call decodes 42 bitmaps (8 status and mobile icons, then 17 network
     * icons, then 17 _w variants) and reads eight strings, so the first getInstance(Context) call
     * carries that cost.
     */
    private void init(Context context) {
        Resources resources = context.getResources ();

        reloadColors ( context );

        bitmap_online = BitmapFactory.decodeResource ( resources, R.drawable.icon_status_online );
        bitmap_offline = BitmapFactory.decodeResource ( resources, R.drawable.icon_status_offline );
        bitmap_status = BitmapFactory.decodeResource ( resources, R.drawable.icon_status_idle );
        bitmap_announcement = BitmapFactory.decodeResource ( resources, R.drawable.icon_announcement );
        bitmap_mobile = BitmapFactory.decodeResource ( resources, R.drawable.icon_status_mobile );
        bitmap_mobile_online = BitmapFactory.decodeResource ( resources, R.drawable.icon_status_mobile_online );
        // These two user-mobile icons come from the _n drawables and are separate from the mobile
        // status icons decoded just above.
        bmp_user_mOnline = BitmapFactory.decodeResource ( context.getResources (), R.drawable.icon_mobile_online_n );
        bmp_user_mOffline = BitmapFactory.decodeResource ( context.getResources (), R.drawable.icon_mobile_n );

        bitmap_nid_one = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_one );
        bitmap_nid_two = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_two );
        bitmap_nid_three = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_three );
        bitmap_nid_four = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_four );
        bitmap_nid_five = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_five );
        bitmap_nid_six = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_six );
        bitmap_nid_seven = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_seven );
        bitmap_nid_eight = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_eight );
        bitmap_nid_nine = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_nine );
        bitmap_nid_ten = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_ten );
        bitmap_nid_eleven = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_eleven );
        bitmap_nid_twelve = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_twelve );
        bitmap_nid_thirteen = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_thirteen );
        bitmap_nid_fourteen = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_fourteen );
        bitmap_nid_fifteen = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_fifteen );
        bitmap_nid_sixteen = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_sixteen );
        bitmap_nid_seventeen = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_seventeen );

        bitmap_nid_one_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_one_w );
        bitmap_nid_two_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_two_w );
        bitmap_nid_three_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_three_w );
        bitmap_nid_four_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_four_w );
        bitmap_nid_five_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_five_w );
        bitmap_nid_six_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_six_w );
        bitmap_nid_seven_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_seven_w );
        bitmap_nid_eight_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_eight_w );
        bitmap_nid_nine_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_nine_w );
        bitmap_nid_ten_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_ten_w );
        bitmap_nid_eleven_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_eleven_w );
        bitmap_nid_twelve_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_twelve_w );
        bitmap_nid_thirteen_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_thirteen_w );
        bitmap_nid_fourteen_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_fourteen_w );
        bitmap_nid_fifteen_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_fifteen_w );
        bitmap_nid_sixteen_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_sixteen_w );
        bitmap_nid_seventeen_w = BitmapFactory.decodeResource ( resources, R.drawable.icon_network_seventeen_w );


        // ALIGN_BASELINE sets the bottom of each icon on the text baseline; only these six bitmaps
        // get spans, and the rest are reachable only through the getters.
        online_imagespan = new ImageSpan ( context, bitmap_online, ImageSpan.ALIGN_BASELINE );
        offline_imagespan = new ImageSpan ( context, bitmap_offline, ImageSpan.ALIGN_BASELINE );
        status_imagespan = new ImageSpan ( context, bitmap_status, ImageSpan.ALIGN_BASELINE );
        status_mobilespan = new ImageSpan ( context, bitmap_mobile, ImageSpan.ALIGN_BASELINE );
        status_mobileonlinespan = new ImageSpan ( context, bitmap_mobile_online, ImageSpan.ALIGN_BASELINE );
        announcement_imagespan = new ImageSpan ( context, bitmap_announcement, ImageSpan.ALIGN_BASELINE );

        // Scales text to 80% of its surrounding size, so 15sp text under this span draws at 12sp.
        spn_personalmsg_size = new RelativeSizeSpan ( 0.8f );

        // Localized labels are read once per instance, so a locale change after init only shows up
        // once initialize builds a new instance.
        AWAY = resources.getString ( R.string.idle );
        XA = resources.getString ( R.string.stepped_out );
        LUNCH = resources.getString ( R.string.lunch );
        MEET = resources.getString ( R.string.meeting );
        DND = resources.getString ( R.string.do_not_disturb );
        MOBILE = resources.getString ( R.string.mobile );

        ONLINE = resources.getString ( R.string.online );
        OFFLINE = resources.getString ( R.string.offline );
    }

    /**
     * Rebuilds the shared spans and the static highlight and detail colors from the current
     * resources; text that already carries the old span objects keeps their old colors.
     */
    public void reloadColors(Context context) {
        Resources resources = context.getResources ();

        // The same colorAccent resource feeds highlight_fgcspn below, so the stored highlight
        // color and the shared highlight span match.
        COLOR_HIGHLIGHT = resources.getColor ( R.color.colorAccent );

        // Night mode replaces the shared static COLOR_DETAILTEXT with a value parsed by
        // Color.parseColor, so the util_detail_txt_color string must hold a color such as
        // "#rrggbb" or this throws IllegalArgumentException. Day mode puts the default back.
        if (MyApplication.appInstance.isNightMode ()) {
            COLOR_DETAILTEXT = Color.parseColor ( resources.getString ( R.string.util_detail_txt_color ) );
        } else {
            COLOR_DETAILTEXT = Color.parseColor ( "#9c9e9c" );
        }

        // The shared online span takes its color from the util_textReadableColor resource, unlike
        // onlineColorSpan(), which uses the static COLOR_ONLINE, so the two may differ from each
        // other.
        online_foregroundcolorspan = new ForegroundColorSpan ( ContextCompat.getColor ( context, R.color.util_textReadableColor ) );
        highlight_fgcspn = new ForegroundColorSpan ( resources.getColor ( R.color.colorAccent ) );
        // Offline and personal-message spans both read COLOR_OFFLINE as it stands when this runs.
        offline_foregroundcolorspan = new ForegroundColorSpan ( COLOR_OFFLINE );
        status_foregroundcolorspan = new ForegroundColorSpan ( COLOR_STATUS );
        white_foregroundcolorspan = new ForegroundColorSpan ( Color.WHITE );
        fgcspn_persnalmsg = new ForegroundColorSpan ( COLOR_OFFLINE );
    }

    /**
     * Reads the static value set by the latest reloadColors, or 0 before any init.
     */
    public int getHighLightColor() {
        return COLOR_HIGHLIGHT;
    }

    /**
     * Static, so it needs no instance; each call wraps the current COLOR_OFFLINE in a new span.
     */
    public static ForegroundColorSpan statusMessageColorSpan() {
        return new ForegroundColorSpan ( UserFormatUtils.COLOR_OFFLINE );
    }

    /**
     * Each call returns a new span that can be attached at its own range.
     */
    public ForegroundColorSpan onlineColorSpan() {
        return new ForegroundColorSpan ( COLOR_ONLINE );
    }

    public ForegroundColorSpan offlineColorSpan() {
        return new ForegroundColorSpan ( COLOR_OFFLINE );
    }

    public ForegroundColorSpan highlightColorSpan() {
        return new ForegroundColorSpan ( COLOR_HIGHLIGHT );
    }

    /**
     * true picks COLOR_ONLINE through onlineColorSpan, false picks COLOR_OFFLINE, each as a new
     * span.
     */
    public ForegroundColorSpan presenceTypeColorSpan(boolean online_status) {
        if (online_status)
            return onlineColorSpan ();
        else
            return offlineColorSpan ();
    }

    /**
     * The bitmap getters return the stored objects directly, so every caller shares the same
     * Bitmap instances.
     */
    public Bitmap getOnlineBitmap() {
        return bitmap_online;
    }

    public Bitmap getOfflineBitmap() {
        return bitmap_offline;
    }

    public Bitmap getStatusBitmap() {
        return bitmap_status;
    }

    public Bitmap getAnnouncementBitmap() {
        return bitmap_announcement;
    }

    public Bitmap getMobileOnlineBitmap() {
        return bitmap_mobile_online;
    }

    /**
     * Returns the icon_status_mobile image decoded into bitmap_mobile, the counterpart of
     * getMobileOnlineBitmap.
     */
    public Bitmap getMobileOfflineBitmap() {
        return bitmap_mobile;
    }

    /**
     * Returns the icons decoded from the _n drawables, which are separate from the mobile status
     * icons above.
     */
    public Bitmap getUserMobileOnline() {
        return bmp_user_mOnline;
    }

    public Bitmap getUserMobileOffline() {
        return bmp_user_mOffline;
    }

    /**
     * Maps a presence mode to its localized label; any constant not listed here falls to the
     * default and yields an empty string.
     */
    private String getString(Presence.Mode m) {
        switch (m) {
            case away:
                return AWAY;
            case xa:
                return XA;
            case dnd:
                return DND;
            case lunch:
                return LUNCH;
            case meet:
                return MEET;
            case mobile:
                return MOBILE;
            default:
                return "";
        }
    }

    /**
     * Enum.valueOf matches constant names exactly, so "dnd" returns the Busy label while "DND" or
     * "busy" throws IllegalArgumentException, which is caught, leaving the empty default. m must
     * not be null, since valueOf throws NullPointerException for null and only
     * IllegalArgumentException is caught here.
     */
    public String getString(String m) {
        String mode = "";
        try {
            mode = getString ( Presence.Mode.valueOf ( m ) );
        } catch (IllegalArgumentException ignored) {
        }
        return mode;
    }

    public String getOnline() {
        return ONLINE;
    }

    public String getOffline() {
        return OFFLINE;
    }

    /**
     * Ids 1 to 17 map to the network icons in order, for example 5 gives icon_network_five; 0,
     * negative ids and ids above 17 return null, so callers must check the result.
     */
    public Bitmap getNidBitmap(int nid) {
        switch (nid) {
            case 1:
                return bitmap_nid_one;
            case 2:
                return bitmap_nid_two;
            case 3:
                return bitmap_nid_three;
            case 4:
                return bitmap_nid_four;
            case 5:
                return bitmap_nid_five;
            case 6:
                return bitmap_nid_six;
            case 7:
                return bitmap_nid_seven;
            case 8:
                return bitmap_nid_eight;
            case 9:
                return bitmap_nid_nine;
            case 10:
                return bitmap_nid_ten;
            case 11:
                return bitmap_nid_eleven;
            case 12:
                return bitmap_nid_twelve;
            case 13:
                return bitmap_nid_thirteen;
            case 14:
                return bitmap_nid_fourteen;
            case 15:
                return bitmap_nid_fifteen;
            case 16:
                return bitmap_nid_sixteen;
            case 17:
                return bitmap_nid_seventeen;
            default:
                return null;
        }
    }

    /**
     * Same 1 to 17 mapping as getNidBitmap but over the _w icons; any other id returns null.
     */
    public Bitmap getNidBitmapWhite(int nid) {
        switch (nid) {
            case 1:
                return bitmap_nid_one_w;
            case 2:
                return bitmap_nid_two_w;
            case 3:
                return bitmap_nid_three_w;
            case 4:
                return bitmap_nid_four_w;
            case 5:
                return bitmap_nid_five_w;
            case 6:
                return bitmap_nid_six_w;
            case 7:
                return bitmap_nid_seven_w;
            case 8:
                return bitmap_nid_eight_w;
            case 9:
                return bitmap_nid_nine_w;
            case 10:
                return bitmap_nid_ten_w;
            case 11:
                return bitmap_nid_eleven_w;
            case 12:
                return bitmap_nid_twelve_w;
            case 13:
                return bitmap_nid_thirteen_w;
            case 14:
                return bitmap_nid_fourteen_w;
            case 15:
                return bitmap_nid_fifteen_w;
            case 16:
                return bitmap_nid_sixteen_w;
            case 17:
                return bitmap_nid_seventeen_w;
            default:
                return null;
        }
    }

    /**
     * Null and empty strings return false before any lookup; otherwise only the exact constant
     * name "mobile" gives true, so "Mobile" or "away" give false, and unknown names are absorbed
     * by the catch.
     */
    public boolean isMobileMode(String m) {
        if (m == null)
            return false;
        if (m.isEmpty ())
            return false;
        try {
            if (Presence.Mode.mobile == Presence.Mode.valueOf ( m ))
                return true;
        } catch (IllegalArgumentException ignored) {

        }
        return false;
    }

    /**
     * A new bold StyleSpan per call, so each returned span can be attached to its own range.
     */
    public StyleSpan boldSpan() {
        return new StyleSpan ( Typeface.BOLD );
    }
}
