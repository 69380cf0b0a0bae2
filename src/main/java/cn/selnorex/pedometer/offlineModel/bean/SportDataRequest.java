package cn.selnorex.pedometer.offlineModel.bean;

import android.text.TextUtils;

import cn.selnorex.pedometer.offlineModel.DateUtil;

/**
 * Query of the local sport records. startTime and endTime are "yyyy-MM-dd HH:mm:ss"; queryType 2
 * hours of a day, 5 one day, 3 days of a week, 1 days of a month.
 */
public class SportDataRequest {

    private String userId;
    private String userName;
    private String watchId;
    private String startTime;
    private String endTime;
    private int queryType;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getQueryType() {
        return queryType;
    }

    public static class Builder {
        private final SportDataRequest request = new SportDataRequest();

        public Builder setStartTime(String startTime) {
            request.startTime = startTime;
            return this;
        }

        public Builder setEndTime(String endTime) {
            request.endTime = endTime;
            return this;
        }

        public Builder setQueryType(int queryType) {
            request.queryType = queryType;
            return this;
        }

        public Builder setUserId(String userId) {
            request.userId = userId;
            return this;
        }

        public Builder setUserName(String userName) {
            request.userName = userName;
            return this;
        }

        public Builder setWatchId(String watchId) {
            request.watchId = watchId;
            return this;
        }

        /**
         * null when a time is missing or does not parse; empty user and watch are filled later.
         */
        public SportDataRequest build() {
            if (TextUtils.isEmpty(request.startTime) || TextUtils.isEmpty(request.endTime)
                    || DateUtil.secToDate(request.startTime) == null || DateUtil.secToDate(request.endTime) == null) {
                return null;
            }
            return request;
        }
    }
}
