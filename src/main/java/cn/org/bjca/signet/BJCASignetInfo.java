package cn.org.bjca.signet;

public class BJCASignetInfo {

	/**
	 * Starts with "/" so that plain concatenation with a directory path gives a child path.
	 */
	public static class ParamConst {
		/** Appended to the external storage path. */
		public static final String OFFLINE_SIGN_CACHE_FOLDER = "/signet/offlinesign";
	}
}
