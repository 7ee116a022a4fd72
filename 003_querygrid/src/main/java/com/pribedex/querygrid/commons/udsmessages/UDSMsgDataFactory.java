/*
 * Turns a shared-memory message into the matching typed wrapper. It reads the type byte first,
 * then calls that subclass's discovery constructor, and returns the result as UDSMsgData for the
 * caller to cast.
 */
package com.pribedex.querygrid.commons.udsmessages;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;

public class UDSMsgDataFactory
{
  // Static Methods

  static final UDSMsgData newTypedObject(ShmData dataObj)
  {
    byte     objType  = UDSMsgData.discoverType(dataObj);
    UDSMsgData newObj = null;

    // Three cases use the subclasses' MY_MSG_ID constants and the rest use literal ids; each id
    // maps to exactly one wrapper class.
    switch (objType)
    {
      case UDSMsgDataExecReq.MY_MSG_ID :
        newObj = new UDSMsgDataExecReq(dataObj);
        break;

      case UDSMsgDataExecResp.MY_MSG_ID :
        newObj = new UDSMsgDataExecResp(dataObj);
        break;

      case UDSMsgDataExecAck.MY_MSG_ID :
        newObj = new UDSMsgDataExecAck(dataObj);
        break;
        
      case 10 :
        newObj = new UDSMsgMetadataReq(dataObj);
        break;
        
      case 11 :
        newObj = new UDSMsgMetadataResp(dataObj);
        break;        

      case 1 :
          newObj = new UDSMsgSessionInfoReq(dataObj);
          break; 
          
      case 2 :
          newObj = new UDSMsgSessionInfoResp(dataObj);
          break;           
 
      case 6 :
        newObj = new UDSMsgTargetNodesInfo(dataObj);
        break;
        
      case 5 :
        newObj = new UDSMsgTargetHostInfo(dataObj);
        break;    
      
      case 100 :
          newObj = new UDSMsgSuccess(dataObj);
          break;
         

      // Any id not listed throws. The byte prints as signed decimal, so an id of 200 appears as
      // -56.
      default:
        throw new RuntimeException("Invalid message type " + objType);
    }

    return newObj;
  }
}
