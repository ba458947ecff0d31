package cn.org.bjca.signet.helper.bean;

import cn.org.bjca.signet.helper.protocol.UserAutoLoginResponse;

/**
 * Answer of the automatic login: the same fields as the user login.
 */
public class ParamAutoLoginResponse extends UserAutoLoginResponse {
}
