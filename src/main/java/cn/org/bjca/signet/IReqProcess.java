package cn.org.bjca.signet;

/**
 * Continues a flow once a request step is done.
 */
public interface IReqProcess {
	/**
	 * Takes no arguments, so whatever state the next step needs must be held by the
	 * implementation.
	 */
	void reqProcess();
}
