package com.pribedex.querygrid.qgi.interfaces;

import com.pribedex.querygrid.commons.sharedmemory.ShmData;
import com.pribedex.querygrid.commons.sharedmemory.ShmRuntimeException;
import com.pribedex.querygrid.commons.udsmessages.UDSMsgData;
import com.pribedex.querygrid.commons.udsmessages.UDSSectionCredentials;
import com.pribedex.querygrid.qgi.common.QGIException;
import com.pribedex.querygrid.qgi.common.UserInfo;
import com.pribedex.querygrid.qgi.context.ChannelContext;
import com.pribedex.querygrid.qgi.context.ContextErrors;
import com.pribedex.querygrid.qgi.context.ErrorResolver;
import com.pribedex.querygrid.qgi.context.ShmChannelHandler;
import com.pribedex.querygrid.qgi.internal.Credentials;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Shared helpers for the shared memory channel: message type checks, error reporting and
 * credential packing.
 */
public interface QGIBase
{
    /*
        Checks the message in the buffer to see if it matches the specified message type. If it does not, the default
        logical implementation would check for ABRT/ERROR packets to indicate if this is the case. If an error packet, or
        if the message type is otherwise unexpected, this method will throw an exception. On success, the method
        does *not* release the read buffer.
     */
    default void checkMessageType( ChannelContext context, ShmData bufPtr, byte expectedMessageType, String errorText ) throws RuntimeException {
        final byte messageType = UDSMsgData.discoverType( bufPtr );
        // Easy cases.
        if( messageType == expectedMessageType )
            return;

        // Types 110 and 120 are the error and abort packets handled below; any other mismatch is a
        // protocol error.
        if( messageType != 110 && messageType != 120)
        {
            context.logWarn( "received unexpected message: expected: {}, got: {}", ErrorResolver.getUDSMessageType( expectedMessageType ), ErrorResolver.getUDSMessageType( messageType ) );
            context.setErrorFromChannel( ContextErrors.userDefinedError.getErrorCode(), "Invalid message received " +  ErrorResolver.getUDSMessageType( messageType ) );
            // The buffer is released here because callers do not release it when this throws.
            context.getShmChannelHandler().releaseReadBuffer();
            throw new RuntimeException( context.getErrorMsg() );
        }

        // Otherwise, it is either an abrt or error type.
        context.handleErrorOrAbrtFromChannel( bufPtr, "checkMsg" );
        // QGIException extends RuntimeException here, so callers catching RuntimeException also
        // see channel errors.
        throw new QGIException( context.getErrorCode(), context.getErrorMsg() );
    }

    //helper function to build errorMsg
    default void buildErrorMessage( ChannelContext context, int errorCode, String errorMessage, Throwable throwable )
    {
        // 128 bytes are held back for the message header, so the stack trace gets the rest of the
        // write buffer.
        final int errorHeaderSize = 128; //TODO: Find a way to get the message header size properly
        try
        {
            ShmChannelHandler shmChannelHandler = context.getShmChannelHandler();
            if( !shmChannelHandler.isNull() ) {
                // Holding the handler lock keeps other writers from committing between the open
                // check and the error commit.
                synchronized (shmChannelHandler) {
                    if (shmChannelHandler.isOpen()) {
                        ShmData writeBufPtr = context.getWriteBufPtrNonNull();
                        String stackTrace = ErrorResolver.getStackTraceString( throwable );
                        int availableSize = writeBufPtr.getShmBufSize() - errorHeaderSize;
                        if ( stackTrace.length() > availableSize  ) {
                            stackTrace = stackTrace.substring( 0, availableSize );
                        }
                        context.buildErrorMsg( writeBufPtr, context.getUuid(), errorCode, errorMessage, stackTrace );
                        // Releasing any read buffer held lets the peer continue and acknowledge
                        // earlier commits.
                        if (shmChannelHandler.haveReadBuffer()) {
                            shmChannelHandler.releaseReadBuffer();
                        }

                        int timeoutCounter = 0;
                        // Each ack resets the counter, so the timeout only limits time without
                        // progress. For example, with a 5000 ms limit the loop gives up after five
                        // empty 1000 ms waits in a row.
                        while ( shmChannelHandler.getUnacknowledgedCommitsCounter() > 0  ) {
                            if(timeoutCounter >= context.getInternalErrorAckTimeout()) {
                                context.logWarn( "Hit timeout waiting for buffers to be read while building error." );
                                break;
                            }
                            Byte ackRes = shmChannelHandler.acquireReadAckBufferCodeOnlyTimed( 1000 );
                            timeoutCounter += 1000;
                            if (ackRes != null) {
                                shmChannelHandler.releaseReadAckBuffer();
                                timeoutCounter = 0; //reset timeout.
                            }
                        }

                        // The error is committed even if acks timed out, as a best effort.
                        shmChannelHandler.commitWriteBuffer();

                        Byte ackCode = shmChannelHandler.acquireReadAckBufferCodeOnlyTimed( context.getInternalErrorAckTimeout() );
                        if (ackCode == null) {
                            context.logWarn( "Timeout out waiting for read ack response" );
                        } else {
                            if (ackCode != 0) {
                                context.logWarn( "Acquired read ack but response not SUCCESS {}", ackCode );
                            }
                        }

                        // An ack buffer is released only when one was actually acquired.
                        if( ackCode != null )
                            shmChannelHandler.releaseReadAckBuffer();
                    } else {
                        context.logWarn( "Failed to write error to channel. Channel already closed" );
                    }
                }
            } else {
                context.logWarn( "Failed to write error. Channel Handler null" );
            }
        }
        catch ( Throwable t )
        {
            //we dont want to throw exception here and so logging the error and proceeding.
            context.logWarn( "Failed to write error message to shared memory channel", t );
        }
    }

    // Verify that the buffer size, based on the type of instantiation is sufficient for the other side to receive the data
    default void checkBufferSize( ChannelContext context, int maxDataBufSize, int payloadBufSize ) throws RuntimeException {
        if( payloadBufSize > maxDataBufSize ) {
            throw new QGIException( "Buffer overflow: Request size " + payloadBufSize + " exceeds LBS " + maxDataBufSize );
        }
    }

    /**
     * The credential BLOB is present only when an auth user name is set; the local user name is
     * always passed.
     */
    default UDSSectionCredentials getUDSSectionCredentials( UserInfo userInfo ) throws ShmRuntimeException, UnsupportedEncodingException {
        /* add the credentials BLOB section */
        ByteBuffer credentialBLOB = null;
        if ( userInfo.getAuthUserName() != null )
        {
            Credentials credential = new Credentials( userInfo.getAuthUserName(), userInfo.getAuthPassword() );
            credentialBLOB = credential.serialize();
        }

        return  new UDSSectionCredentials( userInfo.getLocalUserName(), credentialBLOB );
    }
}
