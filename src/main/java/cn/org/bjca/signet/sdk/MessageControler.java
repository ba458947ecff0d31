/*
 * Routes a returned intent to the matching SignetCallBack method on the caller. APPUtils.onSuccess
 * parses it and the request code picks the callback. Several codes share one: sign, group sign,
 * add-sign and both group-sign pin variants go to signDataCallBack; the four find-back codes go to
 * findBackUserCallBack; normal and anonymous registration go to registerCallBack.
 */
package cn.org.bjca.signet.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.org.bjca.signet.RequestCode;

public class MessageControler
{
  /**
   * The context must implement SignetCallBack, or the cast in a matching case throws
   * ClassCastException; a null context is only logged.
   */
  public static void messageHandle(Context context, Intent data)
  {
    if (context == null) {
      Log.d("SignetLog", "传入参数:Context为空");
      return;
    }
    // A null data is turned into a cancel with request code 0 by onSuccess, which falls to default.
    ResultEntity resultEntity = APPUtils.onSuccess(data);

    // A parse failure delivers no callback at all.
    if (null == resultEntity) {
      return;
    }

    switch (resultEntity.getRequestCode())
    {
    case RequestCode.RESQ_SIGN:
      ((SignetCallBack)context).signDataCallBack(resultEntity);
      break;
    case RequestCode.RESQ_LOGIN:
      ((SignetCallBack)context).loginCallBack(resultEntity);
      break;
    case RequestCode.RESQ_QR_REG:
      ((SignetCallBack)context).qrRegisterCallBack(resultEntity);
      break;
    case RequestCode.RESQ_QR_LOGIN:
      ((SignetCallBack)context).qrLoginCallBack(resultEntity);
      break;
    case RequestCode.RESQ_REG:
      ((SignetCallBack)context).registerCallBack(resultEntity);
      break;
    case RequestCode.RESQ_FIND_BACK_USER:
      ((SignetCallBack)context).findBackUserCallBack(resultEntity);
      break;
    case RequestCode.RESQ_QR_SIGN:
      ((SignetCallBack)context).qrSignDataCallBack(resultEntity);
      break;
    case RequestCode.RESQ_SIGN_DOCU:
      ((SignetCallBack)context).signDocuCallBack(resultEntity);
      break;
    // The cast matches the SignImgEntity that onSuccess builds for this code.
    case RequestCode.RESQ_SET_SIGN_IMG:
      ((SignetCallBack)context).setSignImageCallBack((SignImgEntity)resultEntity);
      break;
    case RequestCode.RESQ_FIND_BACK_SIGNET:
      ((SignetCallBack)context).findBackUserCallBack(resultEntity);
      break;
    case RequestCode.RESQ_ANONYMOUS_REG:
      ((SignetCallBack)context).registerCallBack(resultEntity);
      break;
    case RequestCode.RESQ_FIND_BACK_ENTERPRISE_SIGNET:
      ((SignetCallBack)context).findBackUserCallBack(resultEntity);
      break;
    case RequestCode.RESQ_SIGN_GROUP:
      ((SignetCallBack)context).signDataCallBack(resultEntity);
      break;
    case RequestCode.RESQ_ADD_SIGN:
      ((SignetCallBack)context).signDataCallBack(resultEntity);
      break;
    case RequestCode.RESQ_FIND_BACK_ENTERPRISE:
      ((SignetCallBack)context).findBackUserCallBack(resultEntity);
      break;
    case RequestCode.RESQ_SIGN_GROUP_RETURNPIN:
      ((SignetCallBack)context).signDataCallBack(resultEntity);
      break;
    case RequestCode.RESQ_SIGN_GROUP_WITHPIN:
      ((SignetCallBack)context).signDataCallBack(resultEntity);
      break;
    // Codes without a case are dropped with no callback or log.
    default:
      break;
    }
  }
}
