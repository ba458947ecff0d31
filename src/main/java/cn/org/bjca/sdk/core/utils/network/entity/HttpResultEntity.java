package cn.org.bjca.sdk.core.utils.network.entity;

/**
 * comment: 网络请求结果: the HTTP status (0 when no answer came) and the body
 */
public class HttpResultEntity {
    private final int status;
    /**
     * Decoded as UTF-8. It is null only when status is 0, and empty when an error answer had no
     * body.
     */
    private final String content;

    public HttpResultEntity(int status, String content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }
}
