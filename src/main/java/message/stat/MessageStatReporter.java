/*
 * Builds a one-element MessageStat list for the app's package and the given stat type, hands it to
 * PushStatSender and returns its result. With no DataMessage only package and type are recorded;
 * otherwise message type, global id, task id and both extras are copied in, with null as the sixth
 * argument.
 */
package message.stat;

import push.PushStatSender;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.mode.MessageStat;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息发送的统计上报
 */

public class MessageStatReporter {

    public static boolean reportMessage(Context context, String statType, DataMessage dataMessage) {
        List<MessageStat> messageStats = new ArrayList<>();
        String packageName = context.getPackageName();
        MessageStat messageStat;
        if (null == dataMessage) {
            messageStat = new MessageStat(packageName, statType);
        } else {
            messageStat =
                    new MessageStat(dataMessage.getMessageType(), packageName,
                            dataMessage.getGlobalId(), dataMessage.getTaskID(), statType, null,
                            dataMessage.getStatisticsExtra(), dataMessage.getDataExtra());
        }
        messageStats.add(messageStat);
        return PushStatSender.send(context, messageStats);
    }
}
