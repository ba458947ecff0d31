package cn.org.bjca.signet.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Sends a parsed result to the matching SignetCallBack method based on its request code.
 */
public class MessageControler
{
  /**
   * The context must implement SignetCallBack, or the cast throws ClassCastException. A null
   * context is only logged.
   */
  public static void messageHandle(Context context, Intent data)
  {
    if (context == null) {
      Log.d("SignetLog", "传入参数:Context为空");
      return;
    }
    // A null data is turned into a cancel with request code 0 by onSuccess, which falls to default.
    ResultEntity resultEntity = APPUtils.onSuccess(data);

    // Null means the extras could not be read. In that case no callback is invoked at all.
    if (null == resultEntity) {
      return;
    }

    switch (resultEntity.getRequestCode())
    {
    case 1001:
      ((SignetCallBack)context).signDataCallBack(resultEntity);
      break;
    case 1002:
      ((SignetCallBack)context).loginCallBack(resultEntity);
      break;
    case 1003:
      ((SignetCallBack)context).qrRegisterCallBack(resultEntity);
      break;
    case 1004:
      ((SignetCallBack)context).qrLoginCallBack(resultEntity);
      break;
    case 1005:
      ((SignetCallBack)context).registerCallBack(resultEntity);
      break;
    case 1007:
      ((SignetCallBack)context).findBackUserCallBack(resultEntity);
      break;
    case 1008:
      ((SignetCallBack)context).qrSignDataCallBack(resultEntity);
      break;
    case 1009:
      ((SignetCallBack)context).signDocuCallBack(resultEntity);
      break;
    // Only this case casts, and it relies on APPUtils having created a SignImgEntity for code
    // 1010.
    case 1010:
      ((SignetCallBack)context).setSignImageCallBack((SignImgEntity)resultEntity);
      break;
    case 1011:
      ((SignetCallBack)context).findBackUserCallBack(resultEntity);
      break;
    case 1020:
      ((SignetCallBack)context).registerCallBack(resultEntity);
      break;
    case 1034:
      ((SignetCallBack)context).findBackUserCallBack(resultEntity);
      break;
    case 1035:
      ((SignetCallBack)context).signDataCallBack(resultEntity);
      break;
    case 1036:
      ((SignetCallBack)context).signDataCallBack(resultEntity);
      break;
    case 1037:
      ((SignetCallBack)context).findBackUserCallBack(resultEntity);
      break;
    case 1044:
      ((SignetCallBack)context).signDataCallBack(resultEntity);
      break;
    case 1045:
      ((SignetCallBack)context).signDataCallBack(resultEntity);
      break;
    // Unknown codes, including a cancel with no intent, are dropped silently.
    default:
      break;
    }
  }
}
