/*
 * Profile-screen actions for the image, personal message and contact details.
 */
package callbacks;

public interface UserInfoCallback {

    void chooseProfileImage();

    void editPersonalMessage();

    void updateEmailAndMobile(String email, String mobile);
}
