package apps.utils;

public class HttpUrl {

	public static String APKUPDATAURL=
			"http://update.example/common/api/check_version?deviceName=portronicsL28TAPK&version=0.1";
}
