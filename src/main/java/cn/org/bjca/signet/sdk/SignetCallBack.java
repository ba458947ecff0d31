/*
 * Nine result callbacks, one per kind of operation; setSignImageCallBack is the only one typed to
 * the SignImgEntity subtype, while the rest take a plain ResultEntity.
 */
package cn.org.bjca.signet.sdk;

/**
 * Receives the results that MessageControler routes by request code.
 */
public interface SignetCallBack {

	void signDataCallBack(ResultEntity e);

	void findBackUserCallBack(ResultEntity e);

	void loginCallBack(ResultEntity e);

	void qrLoginCallBack(ResultEntity e);

	void registerCallBack(ResultEntity e);

	void qrRegisterCallBack(ResultEntity e);

	void qrSignDataCallBack(ResultEntity e);

	void setSignImageCallBack(SignImgEntity e);

	void signDocuCallBack(ResultEntity e);
}
