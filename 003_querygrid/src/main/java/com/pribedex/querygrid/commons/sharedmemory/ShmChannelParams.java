/*
 * Mutable bundle of channel settings passed to native code: segment count and size per direction,
 * heartbeat and handshake timeouts, and a data direction.
 */
package com.pribedex.querygrid.commons.sharedmemory;

public class ShmChannelParams
{
	/*
	 * Class Members
	 */
	
	//Read Channel Params
	public int numDataSegmentsReader;
	public int segmentSizeReader;
	
	//Write Channel Params
	public int numDataSegmentsWriter;
	public int segmentSizeWriter;
	
	//Distrubuted params.
	public int heartbeatTimeoutMs;
	public int handshakeTimeoutMs;
	/**
	 * The default 0 equals ShmChannel.QGC_DATA_DIR_UNKNOWN.
	 */
	public int dataTransDir;
	
	/*
	 * Contructors
	 */
	
	public ShmChannelParams() {
		// All defaults are zero except handshakeTimeoutMs, which is 30000 ms (30 seconds).
		numDataSegmentsReader = 0;
		segmentSizeReader = 0;
		numDataSegmentsWriter = 0;
		segmentSizeWriter = 0;
		heartbeatTimeoutMs = 0;
		handshakeTimeoutMs = 30000;
		dataTransDir = 0;
	}
	
	public ShmChannelParams(int inumDataSegmentsReader,
							int isegmentSizeReader,
							int inumDataSegmentsWriter,
							int isegmentSizeWriter,
							int iheartbeatTimeoutMs,
							int ihandshakeTimeoutMs,
							int idataTransDir) {
		
		numDataSegmentsReader = inumDataSegmentsReader;
		segmentSizeReader = isegmentSizeReader;
		numDataSegmentsWriter = inumDataSegmentsWriter;
		segmentSizeWriter = isegmentSizeWriter;
		heartbeatTimeoutMs = iheartbeatTimeoutMs;
		handshakeTimeoutMs = ihandshakeTimeoutMs;
		dataTransDir = idataTransDir;
	}
	
	/*
	 * Helper Functions
	 */
	
	public final void setReadShmValues(int inumDataSegments, int isegmentSize)
	{
		numDataSegmentsReader = inumDataSegments;
		segmentSizeReader = isegmentSize;
		return;
	}
	
	public final void setWriteShmValues(int inumDataSegments, int isegmentSize)
	{
		numDataSegmentsWriter = inumDataSegments;
		segmentSizeWriter = isegmentSize;
		return;
	}
	
	public final void setShmValues(int inumDataSegments, int isegmentSize)
	{
		// Applies one count and size to both directions; for example, setShmValues(4, 65536)
		// leaves reader and writer each at 4 segments of size 65536.
		setReadShmValues(inumDataSegments, isegmentSize);
		setWriteShmValues(inumDataSegments, isegmentSize);
		return;
	}
	
	public final void setHeartbeat(int iheartbeatTimeoutMs)
	{
		heartbeatTimeoutMs = iheartbeatTimeoutMs;
		return;
	}
	
	public final void setHandshakeTimeout(int ihandshakeTimeoutMs)
	{
		handshakeTimeoutMs = ihandshakeTimeoutMs;
		return;
	}
	
	public final void setDataTransDir(int idataTransDir)
	{
		dataTransDir = idataTransDir;
		return;
	}

}
