// Stand-in for the Heytap (OPPO) push SDK's statistics record (com.heytap.msp.push; no artifact is
// served): one event (statType) about one push message of an app, as the app reports it.
package com.heytap.msp.push.mode;

/**
 * Holds one push statistics event in fields fixed at construction; the two-argument constructor
 * leaves the message type at 0 and every field other than the package and stat type null.
 */
public class MessageStat {
    private final int messageType;
    private final String appPackage;
    private final String globalId;
    private final String taskID;
    private final String statType;
    private final String property;
    private final String statisticsExtra;
    private final String dataExtra;

    public MessageStat(String appPackage, String statType) {
        this(0, appPackage, null, null, statType, null, null, null);
    }

    public MessageStat(int messageType, String appPackage, String globalId, String taskID, String statType,
                       String property, String statisticsExtra, String dataExtra) {
        this.messageType = messageType;
        this.appPackage = appPackage;
        this.globalId = globalId;
        this.taskID = taskID;
        this.statType = statType;
        this.property = property;
        this.statisticsExtra = statisticsExtra;
        this.dataExtra = dataExtra;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getTaskID() {
        return taskID;
    }

    public String getStatType() {
        return statType;
    }

    public String getProperty() {
        return property;
    }

    public String getStatisticsExtra() {
        return statisticsExtra;
    }

    public String getDataExtra() {
        return dataExtra;
    }
}
