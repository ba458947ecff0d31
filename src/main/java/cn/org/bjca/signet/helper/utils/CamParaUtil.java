/*
 * Picks a camera size whose width-to-height ratio is closest to a target, optionally within a
 * width range, and logs the supported focus modes. One lazily created instance holds the width
 * comparator. Both getPropSize overloads sort the caller's list in place by width before scanning
 * it.
 */
package cn.org.bjca.signet.helper.utils;

import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CamParaUtil {
	private static final String TAG = CamParaUtil.class.getSimpleName();	
	private static CamParaUtil myCamPara = null;
	private CameraSizeComparator mSizeComparator = new CameraSizeComparator();
	private static final float SCALE_PRECISION = 0.2F; 
	private CamParaUtil(){
		
	}
	
	public static CamParaUtil getInstance(){
		if(myCamPara == null){
			myCamPara = new CamParaUtil();
			return myCamPara;
		}
		else{
			return myCamPara;
		}
	}
	
	/**
	 * An empty list throws at get(0). With <=, ties go to the later, wider size: for target 1.78
	 * with 640x480, 1280x720 and 1920x1080, the two 16:9 sizes tie and 1920x1080 wins.
	 */
	public Size getPropSize(List<Size> pSizes, float scale){
		Collections.sort(pSizes, mSizeComparator);
		Size finalSize = pSizes.get(0);
		int finalIndex = 0;
		float finalScale = Math.abs((float)finalSize.width / finalSize.height - scale);
		Size temp = null;
		for(int i = 0,n = pSizes.size() ; i < n ; i++){
			temp = pSizes.get(i);
			float f = Math.abs((float)temp.width / temp.height - scale);
			if(f <= finalScale){
				finalIndex = i;
				finalScale = f;
			}
		}
		return pSizes.get(finalIndex);
	}
	
	/**
	 * Only sizes whose width lies in [minWidth, maxWidth] can replace index 0, and only when their
	 * ratio difference is no worse than the best so far. Index 0, the narrowest size, is returned
	 * when none qualifies, whatever its width.
	 */
	public Size getPropSize(List<Size> pSizes, float scale, int minWidth, int maxWidth){
		Collections.sort(pSizes, mSizeComparator);
		Size finalSize = pSizes.get(0);
		int finalIndex = 0;
		float finalScale = Math.abs((float)finalSize.width / finalSize.height - scale);
		Size temp = null;
		for(int i = 0,n = pSizes.size() ; i < n ; i++){
			temp = pSizes.get(i);
			float f = Math.abs((float)temp.width / temp.height - scale);
			if(f <= finalScale){
				if(temp.width >= minWidth && temp.width <= maxWidth){
					finalIndex = i;
					finalScale = f;
				}
			}
		}
		return pSizes.get(finalIndex);
	}
	

	/**
	 * Orders by width alone, so sizes of equal width keep their relative order under the stable
	 * Collections.sort.
	 */
	public class CameraSizeComparator implements Comparator<Size>{
		public int compare(Size object1, Size object2) {
			if(object1.width == object2.width){
				return 0;
			}else if(object1.width > object2.width){
				return 1;
			}else{
				return -1;
			}
		}
		
	}
	
	public void printSupportFocusMode(Parameters params){
		List<String> focusModes = params.getSupportedFocusModes();
		for(String mode:focusModes){
			Log.i(TAG, "focusModes--" + mode);
		}
	}
}
