/*
 * Adds the user's name, phone number and ID card number to ResultEntity as three more strings,
 * null until set, so one object carries both the operation's outcome and the user it concerns.
 */
package cn.org.bjca.signet.sdk;

/**
 * Result carrying the user.
 */
public class UserEntity extends ResultEntity {
    private String userName;
    private String userPhoneNumber;
    private String userIdCardNumber;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhoneNumber() {
        return userPhoneNumber;
    }

    public void setUserPhoneNumber(String userPhoneNumber) {
        this.userPhoneNumber = userPhoneNumber;
    }

    public String getUserIdCardNumber() {
        return userIdCardNumber;
    }

    public void setUserIdCardNumber(String userIdCardNumber) {
        this.userIdCardNumber = userIdCardNumber;
    }
}
