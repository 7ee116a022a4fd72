/*
 * Immutable holder for a session's uuid, configuration text and debug level, all set once in the
 * constructor and read back through getters.
 */
package com.pribedex.querygrid.qgi.common;

/**
 * Holds the uuid, session configuration and debug level of a session
 * 
 */
public class SessionResponse
{
    private final String uuid;
    private final String sessionConfigInfo;
    private final String debugLevel;
    
    
    public SessionResponse(String uuid, String sessionConfigInfo, String debugLevel) {
        super();
        this.uuid = uuid;
        this.sessionConfigInfo = sessionConfigInfo;
        this.debugLevel = debugLevel;
    }
    public String getUUID()
    {
        return this.uuid;
    }
    
    public String getSessionConfigInfo()
    {
        return this.sessionConfigInfo;
    }
    
    public String getDebugLevel()
    {
        return this.debugLevel;
    }
    
    @Override
    public String toString()
    {
        // Prints debugLevel before sessionConfigInfo, not in constructor order; a null field
        // prints as "null".
        return String.format("uuid: %s, debugLevel: %s, sessionConfigInfo: %s", this.uuid, this.debugLevel, this.sessionConfigInfo);
    }
}
