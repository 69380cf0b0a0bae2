/*
 * Requests the update-check address, reads version and updateurl from the response's "data" object
 * into static fields, and returns the version, or null on any network or JSON failure.
 */
package apps.utils;

import org.json.JSONObject;

public class GetNewAPKVersion {
	
	private static String cloudVersoin;
	private static String updateurl;
	
	public static String getNewVersion(String oldversion){
		try {
			HttpUtil httpUtil = new HttpUtil();
			httpUtil.httpGetReq(HttpUrl.APKUPDATAURL);
			String dataRet = httpUtil.httpResponseResult;
			System.out.println("地址" +dataRet);
			JSONObject obj = new JSONObject(dataRet);
			// The "data" value is read as text and parsed again as its own object.
			String dataStr = obj.getString("data");
			JSONObject datejson = new JSONObject(dataStr);
			
			cloudVersoin = datejson.getString("version");
			updateurl = datejson.getString("updateurl");
			System.out.println("地址：" +cloudVersoin);
		} catch (Exception e) {
			e.printStackTrace();
			cloudVersoin = null;
		}
		return cloudVersoin==null?null:cloudVersoin;
		
	}
}
