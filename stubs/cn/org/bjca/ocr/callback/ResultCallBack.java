// Stand-in for the live-check SDK's result callback.
package cn.org.bjca.ocr.callback;

import java.util.HashMap;

public interface ResultCallBack {
    void result(boolean isSuccess, boolean isBack, String errorMsg, double score, int errorCode,
                byte[] bestFaceImage, HashMap<Integer, byte[]> actionImages);
}
