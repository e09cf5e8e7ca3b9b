/*
 * Message envelope that carries a type tag, a request flag, a run number and a payload kept as a
 * JSON string. Payloads are turned into JSON with Gson when set and parsed back into a type the
 * caller chooses on read. The whole envelope can itself be serialized with Gson.
 */
package net.dx.chat.comm;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class DataBodyBean implements SendMarker{
    /**
     * Payload is stored already serialized, so readers must supply the target type; it is null
     * until a payload is set.
     */
    private String data;
    public boolean needRequest;
    public String runNumber;
    public DataType dataType = DataType.ETC;

    public DataBodyBean(){}

    public DataBodyBean(DataType dataType, boolean needRequest, String runNumber){
        setParameter(dataType, needRequest, runNumber);
    }

    public DataBodyBean(DataType dataType, boolean needRequest, String runNumber, Object obj){
        setParameter(dataType, needRequest, runNumber, obj);
    }

    public DataBodyBean(DataBodyBean body){
        copyProperty(body);
    }

    /**
     * Calls clear first, so any earlier payload is dropped.
     */
    public void setParameter(DataType dataType, boolean needRequest, String runNumber){
        clear();
        this.dataType = dataType;
        this.needRequest = needRequest;
        this.runNumber = runNumber;
    }

    public void setParameter(DataType dataType, boolean needRequest, String runNumber, Object obj){
        setParameter(dataType, needRequest, runNumber);
        data = new Gson().toJson(obj);
    }

    /**
     * Parses the stored JSON; with a null payload Gson returns null.
     */
    public <T> T getData(Class<T> cls){
        return new Gson().fromJson(data, cls);
    }

    /**
     * Use this for generic targets such as lists, whose element type a Class cannot carry.
     */
    public <T> T getData(TypeToken<T> type){
        return new Gson().fromJson(data, type.getType());
    }

    public String data2Json(){
        return data;
    }

    @Override
    public String toString(){
        return "DataBody [dataType=" + dataType + ", data=" + data + ", needRequest=" +
                needRequest + ", runNumber=" + runNumber + "]";
    }

    /**
     * The payload appears as an escaped JSON string inside the output, so it is encoded twice.
     */
    public String toGson(){
        return new Gson().toJson(this);
    }

    public void clear(){
        dataType = DataType.ETC;
        needRequest = false;
        runNumber = null;
        data = null;
    }

    /**
     * The body must be non-null.
     */
    public void copyProperty(DataBodyBean body){
        this.dataType = body.dataType;
        this.data = body.data;
        this.needRequest = body.needRequest;
        this.runNumber = body.runNumber;
    }

    public void setData(Object obj){
        data = new Gson().toJson(obj);
    }


    /**
     * ETC is the default, set by the field initializer and by clear.
     */
    public enum DataType {
        ETC,
        REQUEST_JOIN,
        RESPONSE_JOIN,
        REQUEST_QUIT,
        RESPONSE_QUIT,
        HOST_BEAT,
        CLIENT_BEAT,
        SEND_FILE,
        CANCEL_DOWN,
        CANCEL_UP,
        UPDATE,
        ROUTE_JOIN,
        REQUEST_INIT_SHARE,
        RESPONSE_INIT_SHARE,
        REQUEST_CHAT,
        RESPONSE_CHAT,
        ADD_OR_REMOVE_FILE,
        CANCEL,
        ADD_USER,
        REMOVE_USER,
        DYNAMIC_RADIO,
        REQUES_USER_ONLINE,
        UPDATE_USER_CONFIG,
    }

}
