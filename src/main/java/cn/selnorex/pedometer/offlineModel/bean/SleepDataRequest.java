package cn.selnorex.pedometer.offlineModel.bean;

/**
 * Query of the local sleep records. startDate and endDate are in seconds; qryType 0 gives the
 * segments with details, 1 totals per day, 2 totals per week day.
 */
public class SleepDataRequest {

    private String userId;
    private String userName;
    private String watchId;
    private long startDate;
    private long endDate;
    private int qryType;

    public String getUserName() {
        return userName;
    }

    public String getWatchId() {
        return watchId;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public int getQryType() {
        return qryType;
    }

    public static class Builder {
        private final SleepDataRequest request = new SleepDataRequest();

        public Builder setStartDate(long startDate) {
            request.startDate = startDate;
            return this;
        }

        public Builder setEndDate(long endDate) {
            request.endDate = endDate;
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

        public Builder setQryType(int qryType) {
            request.qryType = qryType;
            return this;
        }

        public Builder setWatchId(String watchId) {
            request.watchId = watchId;
            return this;
        }

        /**
         * null for a range that starts before 0 or ends before it starts.
         */
        public SleepDataRequest build() {
            if (request.startDate < 0 || request.endDate < request.startDate) {
                return null;
            }
            return request;
        }
    }
}
