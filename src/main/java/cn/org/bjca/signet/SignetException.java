/*
 * Unchecked exception whose message getError builds as "<id>:<description><detail>", with the
 * description looked up in SignetConfig's error map. getErrorID stays -1 after the String-only
 * constructor.
 */
package cn.org.bjca.signet;

public class SignetException extends RuntimeException {
	private static final long serialVersionUID = -4132440698919625640L;
	private int errorID = -1;
	private static final String ERROR_SPLIT = ":";

	public SignetException(int errorID) {
		super(getError(errorID, null));
		this.errorID = errorID;
	}

	public SignetException(String msg) {
		super(msg);
	}

	public SignetException(int errorID, String msg) {
		super(getError(errorID, msg));
		this.errorID = errorID;
	}

	public SignetException(Throwable e) {
		super(getError(-1, e.getMessage()));
		errorID = -1;
	}

	public SignetException(int errorID, Throwable e) {
		super(getError(errorID, e.getMessage()), e);
		this.errorID = errorID;
	}

	public static String getError(int errorID, String msg) {
		StringBuffer errorMsg = new StringBuffer();

		// An id of -1 becomes 2998 with "未知异常:" prefixed to the detail; since the map has no 2998
		// entry, getError(-1, "x") yields "2998:2998未知异常:x".
		if (errorID == -1) {
			errorID = 2998;
			msg = "未知异常" + ERROR_SPLIT + msg;
		}

		String errorInfo = null;
		if (msg == null) {
			errorInfo = SignetConfig.getSignetErrorInfo(String.valueOf(errorID));
		} else {
			errorInfo = SignetConfig.getSignetErrorInfo(String.valueOf(errorID)) + msg;
		}

		return errorMsg.append(errorID).append(ERROR_SPLIT).append(errorInfo).toString();

	}

	public int getErrorID() {
		return errorID;
	}

}
