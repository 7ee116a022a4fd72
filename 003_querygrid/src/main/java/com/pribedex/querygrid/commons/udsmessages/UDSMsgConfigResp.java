/*
 * Creates and reads configuration-response messages held by native code, each carrying a config id
 * and a string-to-string map. To create one, the public constructor hands the map to a private
 * Java overload of _generatePtr, which flattens it into two parallel arrays for the native
 * overload. To read one, a fresh TreeMap is filled natively, so keys come back in sorted order.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

import java.util.Map;
import java.util.TreeMap;

// Message = UDSMsgData + Payload(UDSSectionConfigResp)
public class UDSMsgConfigResp extends UDSMsgData
{
    // Sizes

    public static final int UUID_STRING_SIZE = 72;
    /**
     * Evaluates to 72 - 40 = 32.
     */
    public static final int UUID_RESERVED_CONTROL_BUF_RAW_SIZE = UUID_STRING_SIZE - 40;


    // Message Type ID

    public static final byte  MY_MSG_ID = (byte) 51;


    // Constructor for high-level type discovery

    public UDSMsgConfigResp(ShmData dataObj)
    {
    super(_generatePtr(dataObj.getLowLevelHandler()));
    }


    // Constructor for UDSMsgConfigResp

    public UDSMsgConfigResp(ShmData dataObj,
                          String   configID, Map<String, String> configMap)
    {
    super(_generatePtr(dataObj.getLowLevelHandler(),
                       configID, configMap));
    }

    public final String getConfigID()
    {
    return _getConfigID(_nativePtr);
    }

    /**
     * Builds a new map on each call, so the caller owns it and changes do not reach the message.
     */
    public final TreeMap<String, String> getConfigMap()
    {
    TreeMap<String, String> map = new TreeMap<>();
    _getConfigMap(_nativePtr, map);
    return map ;
    }

    //
    // JNI
    //

    // Constructor for high-level type discovery

    private static final native long _generatePtr( long lowLevelHandler );

    // Constructor for UDSMsgConfigResp

    private static final native long _generatePtr( long lowLevelHandler,
                                               String configID,
                                               String[] keys, String[] values);

    /**
     * keyArr[i] and valArr[i] always come from the same entry, in the map's iteration order. An
     * empty map sends two zero-length arrays, and a null map throws NullPointerException at
     * map.size().
     */
    private static final long _generatePtr( long lowLevelHandler,
                                               String configID, Map<String, String> map ) {

    String[] keyArr = new String[map.size()];
    String[] valArr = new String[map.size()];

    int idx = 0;
    for (Map.Entry<String, String> entry : map.entrySet()) {
        keyArr[idx] = entry.getKey();
        valArr[idx] = entry.getValue();
        idx ++;
    }

    return _generatePtr(lowLevelHandler, configID, keyArr, valArr);
    }


    private static final native String _getConfigID( long nativePtr );
    private static final native void _getConfigMap( long nativePtr, TreeMap<String, String> map );
}
