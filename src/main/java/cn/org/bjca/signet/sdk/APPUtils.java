/*
 * Converts the result intent returned by the SDK's screens into a ResultEntity. The request code
 * extra picks the subclass, shared extras fill the common fields, and self-registration and OCR
 * requests add their own fields. A null intent gives a cancel entity; an exception while reading
 * gives null, which MessageControler treats as nothing to deliver.
 */
package cn.org.bjca.signet.sdk;

import android.content.Intent;

import cn.org.bjca.signet.RequestCode;
import cn.org.bjca.signet.helper.bean.OCRInfoBean;
import cn.org.bjca.signet.helper.bean.SignDataInfos;
import cn.org.bjca.signet.helper.bean.SignDataReturnInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 用来解析从主界面返回的数据
 *
 */
public class APPUtils {

	public static ResultEntity onSuccess(Intent data) {

		ResultEntity resultEntity = null;
		if (data == null) {

			resultEntity = new ResultEntity();
			// Cancel result: status E0006, empty strings and request code left at its default.
			resultEntity.setStatus("E0006");
			resultEntity.setSignData("");
			resultEntity.setCert("");
			resultEntity.setMsg("用户取消操作");
			resultEntity.setSignId("");
			return resultEntity;
		}

		// A missing extra gives 0, which selects the plain ResultEntity.
		int requestCode = data.getIntExtra(MSSPConst.SIGNET_REQUEST_CODE, 0);

		if (requestCode == RequestCode.RESQ_SET_SIGN_IMG) {
			resultEntity = new SignImgEntity();
		} else if (requestCode == RequestCode.RESQ_SELF_REG_INFO) {
			resultEntity = new UserEntity();
		} else if (requestCode == RequestCode.RESQ_SELF_REG_GET_OCR) {
			resultEntity = new OCRInfoBean();
		} else {
			resultEntity = new ResultEntity();
		}

		if (null != data) {

			try {
				String resultCode = data
						.getStringExtra(MSSPConst.SIGNET_RESULT_CODE);
				String signId = data.getStringExtra(MSSPConst.SIGNET_SIGNID);
				String cert = data.getStringExtra(MSSPConst.SIGNET_CERT);
				String msspId = data.getStringExtra(MSSPConst.SIGNET_MSSP_ID);
				String userPin = data.getStringExtra(MSSPConst.SIGNET_USERPIN);
				String signData = data.getStringExtra(MSSPConst.SIGNET_SIGNDATA);
				String errMsg = data
						.getStringExtra(MSSPConst.SIGNET_RESULT_MSG);
				// Unchecked cast; a value of another type throws and the method returns null
				// through the catch.
				List<SignDataInfos> signDatas = (List<SignDataInfos>) data
						.getSerializableExtra(MSSPConst.SIGNET_SIGNDATAS);
				List<SignDataReturnInfo> datas = null;
				// Each SignDataInfos becomes one SignDataReturnInfo sharing the single cert, so
				// three entries give three infos with the same cert. A missing or empty list
				// leaves datas null rather than empty.
				if (null != signDatas && signDatas.size() > 0) {
					datas = new ArrayList<SignDataReturnInfo>();
					for (int i = 0; i < signDatas.size(); i++) {
						SignDataInfos temp = signDatas.get(i);
						SignDataReturnInfo info = new SignDataReturnInfo();
						info.setBusinessId(temp.getBusinessId());
						info.setCert(cert);
						info.setSignature(temp.getSignature());
						info.setSignDataJobID(temp.getSignDataJobID());
						datas.add(info);
					}

				}

				String userName = "";
				String userPhone = "";
				String userIdNumber = "";
				// These stay empty strings for every other request code.
				if (requestCode == RequestCode.RESQ_SELF_REG_INFO) {
					userName = data.getStringExtra(MSSPConst.SIGNET_RESULT_NAME);
					userPhone = data
							.getStringExtra(MSSPConst.SIGNET_RESULT_PHONE);
					userIdNumber = data
							.getStringExtra(MSSPConst.SIGNET_RESULT_IDNUMBER);
				}

				resultEntity.setRequestCode(requestCode);
				resultEntity.setStatus(resultCode);
				resultEntity.setSignId(signId);
				resultEntity.setMsspID(msspId);
				resultEntity.setCert(cert);
				resultEntity.setSignData(signData);
				resultEntity.setMsg(errMsg);
				resultEntity.setSignDatas(datas);
				resultEntity.setUserPin(userPin);

				// The casts match the subclass chosen from the same request code above.
				if (requestCode == RequestCode.RESQ_SELF_REG_INFO) {
					((UserEntity) resultEntity).setUserName(userName);
					((UserEntity) resultEntity).setUserPhoneNumber(userPhone);
					((UserEntity) resultEntity).setUserIdCardNumber(userIdNumber);
				} else if (requestCode == RequestCode.RESQ_SELF_REG_GET_OCR) {
					((OCRInfoBean) resultEntity)
							.setOcrName(data.getStringExtra("ocrName"));
					((OCRInfoBean) resultEntity)
							.setOcrCardNumber(data
									.getStringExtra("ocrCardNumber"));
					((OCRInfoBean) resultEntity)
							.setOcrPeriod(data.getStringExtra("ocrPeriod"));
					((OCRInfoBean) resultEntity)
							.setOcrRequestId(data.getStringExtra("ocrRequestId"));
				}

			} catch (Exception e) {
				resultEntity = null;
			}

		}

		return resultEntity;
	}

}
