package cn.org.bjca.signet.helper.protocol;

/**
 * Request that finishes a document signing task. It carries the task ID and the signature bytes.
 */
public class UserSignDocuFinishRequest  extends MSSPRequestAuthBase {
    private String taskID; // 任务流水号
    private byte[] signData; // 签名数据

    /**
     * The access token goes to the base class; getTaskID stays null until setTaskID is called.
     */
    public UserSignDocuFinishRequest(String accessToken) {
        super(accessToken);
    }

    public UserSignDocuFinishRequest() {

    }

    public String getTaskID() {
        return this.taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public byte[] getSignData() {
        return this.signData;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }
}
