/*
 * Checks identity-card numbers against the 18-character layout and their weighted check character,
 * and validates OTP codes, data types, key types and document ids.
 */
package cn.org.bjca.signet.helper.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatCheckUtils {

    /**
     * @param idStr
     * @return 是否为合法的身份证
     */
    public static boolean isCardID(String idStr) {
    		// Lowercase x becomes X first, so endsWith compares against the "X" that getVerify
    		// returns. A null argument throws NullPointerException here.
    		idStr = idStr.replace("x", "X");
      
        String pattern = "^[1-9]\\d{5}[1-9]\\d{3}((0[1-9])|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}(\\d|X|x)$";
        
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(idStr);
        
        // The && short-circuit calls getVerify only after the pattern matched, so the first 17
        // characters are digits and parseInt cannot fail.
        if(m.matches() && idStr.endsWith(getVerify(idStr))) {
        		return true;
        } else {
            return false;
        }
    }
    
    /**
     * Multiplies the first 17 digits by the weights, sums them and takes the sum mod 11. Example:
     * a sum of 123 gives 123 % 11 = 2, so "X"; a remainder of 3 gives "9". For input shorter than
     * 17 characters, Ai stays zero and "1" is returned.
     */
    public static String getVerify(String id) {
        int[] Wi = {7,9,10,5,8,4,2,1,6,3,7,9,10,5,8,4,2,1};//加权因子 
        int[] verifyNumArr = {1,0,88,9,8,7,6,5,4,3,2};//余数数字验证
        int[] Ai = new int[18];
        int n = 0;
        int m = 0;
        if(id.length() == 18){
            id = id.substring(0, 17);
        }
        if (id.length() == 17){
            for(int i=0;i<17;i++){
                String k = id.substring(i, i+1);
                Ai[i] = Integer.parseInt(k);
            }
        }
        for(int i = 0;i < 17;i++){
            n += Wi[i]*Ai[i];
        }
        m = n % 11;
        if (m == 2){//最后一位是Ｘ的情况
            return "X";
        }else{//余数为其他
            return String.valueOf(verifyNumArr[m]);
        }
    }


    public static boolean otpIsValid(String otp) {
        return otpLengthValid(otp) && otpContentValid(otp);
    }

    public static boolean dataTypeIsValid(String datatype){
        if(StringUtils.isEmpty(datatype)){
            return false;
        }else{
            if(datatype.equalsIgnoreCase("HASH") || datatype.equalsIgnoreCase("TEXT")){
                return true;
            }else{
                return false;
            }
        }
    }
    
    public static boolean keyTypeIsValid(String datatype){
    		// A substring match, case-insensitive: "RSA2048" and "sm2" both pass. A null value
    		// throws.
    		if(datatype.toLowerCase(Locale.getDefault()).contains("rsa") || datatype.toLowerCase(Locale.getDefault()).contains("sm2")){
    			return true;
    		} else {
    			return false;
    		}
    }

    private static boolean otpLengthValid(String otp) {
        return otp.length() == 6;
    }

    /**
     * An empty string returns false because the loop never sets valid; any non-digit returns false
     * at once.
     */
    private static boolean otpContentValid(String otp) {
        boolean valid = false;

        for(int i=0; i < otp.length(); ++i) {
            char c = otp.charAt(i);
            if(c < '0' || c > '9') {
                return valid;
            } else {
                valid = true;
            }
        }

        return valid;


    }

    public static boolean docuIdValid(String docuId) {
        // The "DOCU_" prefix check is case-sensitive.
        return !StringUtils.isEmpty(docuId) && docuId.startsWith("DOCU_");
    }
}
