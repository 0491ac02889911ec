/*
 * Holds a roster group's name and a favourite flag that starts false; both fields are public and
 * can also be set through the setters.
 */
package general;

/**
 * The roster group a group row stands for.
 */
public class GInfo {

    public String groupname;
    public boolean favourite;

    public GInfo(String groupname) {
        this.groupname = groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }
}
