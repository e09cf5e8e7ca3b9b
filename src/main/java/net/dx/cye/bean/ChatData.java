/*
 * Holds one chat message: its text, time, peer id, direction, send status and message type, on top
 * of the file fields of ShareData. setChartMsg is the single entry point that stamps the time,
 * records the direction and stores the display text. Received text is styled according to the
 * message type. Outgoing text gets emoticon spans and is also copied into msgContent as a plain
 * string.
 */
package net.dx.cye.bean;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import net.dx.cye.transmission.custom.EmoticonSpans;
import net.talrolor.utils.DateUtil;

public class ChatData extends ShareData {

    public List<ChatData> fileMsgs; //文件信息数据

    public String msgContent = ""; //消息内容
    public String chartTime = ""; //消息时间
    public String targetId; //发送者或接收者的ID
    private boolean isReceive = false; //true:我接收的信息 false:我发送的信息
    /**
     * Transient, so it is lost on serialization; msgContent carries the plain string form of sent
     * messages.
     */
    private transient CharSequence chartMsg; //消息内容
    public Boolean sendStatus = null; //消息的发送状态

    public int userIconIndex = 0;
    public Type msgType = Type.TextAndPhizMsg;
    public transient View itemView;

    /**
     * Passing null to ShareData still assigns a random UUID id but leaves filePath and name empty.
     */
    public ChatData() {
        super(null);
    }

    public ChatData(String path) {
        super(path);
    }

    /**
     * Sets chartTime to the current time on every call, so calling it again restamps the message.
     */
    public void setChartMsg(boolean isRev, Context context, CharSequence chartMsg) {
        chartTime = DateUtil.getCurrentDate(DateUtil.FORMAT_MONTH_DAY_MINUTE);
        isReceive = isRev;
        if (isReceive) {
            switch (msgType) {
                case TextAndPhizMsg:
                    this.chartMsg = EmoticonSpans.applyEmoticonSpans(context, chartMsg);
                    break;
                case AudioMsg:
                    // Audio messages with no file path keep the text as given; with a path, the
                    // emoticons are rearranged.
                    this.chartMsg = TextUtils.isEmpty(filePath) ? chartMsg : EmoticonSpans.rearrangeEmoticon(context, chartMsg);
                    break;
                case FileMsg:
                    this.chartMsg = chartMsg;
                    break;
                case OnlineMsg:
                    this.chartMsg = chartMsg;
                    break;
                case OfflineMsg:
                    this.chartMsg = chartMsg;
                    break;
                case PulibcFileMsg:
                    this.chartMsg = chartMsg;
                    break;
                case HelpMsg:
                    this.chartMsg = chartMsg;
                    break;
                default:
                    break;
            }
        } else {
            // Text that is already Spanned is kept unchanged; any other text goes through
            // applyEmoticonSpans.
            this.chartMsg = chartMsg instanceof Spanned ? chartMsg : EmoticonSpans.applyEmoticonSpans(context, chartMsg);
            // Only the sending branch fills msgContent, from the stored chartMsg; received
            // messages leave it as it was.
            this.msgContent = getChartMsg().toString();
        }
    }

    public boolean isReceiver() {
        return isReceive;
    }

    public CharSequence getChartMsg() {
        return chartMsg;
    }


    public enum Type {
        TextAndPhizMsg,
        AudioMsg,
        FileMsg,
        OnlineMsg,
        OfflineMsg,
        PulibcFileMsg,
        HelpMsg
    }
}
