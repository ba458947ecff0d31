/*
 * User information returned as JSON. The name and openId are set locally, and setValues copies the
 * message and data from a service answer.
 */
package cn.org.bjca.sdk.core.entity;

import cn.org.bjca.sdk.core.inner.beans.DataBean;
import cn.org.bjca.sdk.core.inner.beans.NetBean;

import com.google.gson.Gson;

/**
 * comment: 用户信息 (getCertUser, getUserInfo)
 */
public class UserBean {
    private String status;
    private String message;
    private String name;
    private String openId;
    private DataBean data;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Takes only the message and data from the answer. The status stays whatever setStatus last
     * set, because NetBean's status is not copied.
     */
    public void setValues(NetBean bean) {
        message = bean.getMessage();
        data = bean.getData();
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
