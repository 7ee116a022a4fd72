/*
 * Stand-in code (stubs/fabric, for the fabric node daemon, which is not in this code): the fabric reads the
 * session section of a SessionInfoReq to find the link. The MonitorSection view of UDSMsgSessionInfoReq is
 * package-private, so this accessor sits in the message classes' package.
 */
package com.pribedex.querygrid.commons.udsmessages;

public final class FabricSectionAccess {
    private FabricSectionAccess() {
    }

    public static UDSSectionSessionInfoReq sessionInfo(UDSMsgSessionInfoReq msg) {
        return msg.getMonitoringSection().getSessionInfo();
    }
}
