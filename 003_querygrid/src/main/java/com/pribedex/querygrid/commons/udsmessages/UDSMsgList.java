/*
 * Holds message IDs in two forms: byte constants, which the message classes use for MY_MSG_ID, and
 * an enum whose getValue returns the same byte for each name. Nothing links the two lists, so an
 * ID added or changed in one has to be changed by hand in the other.
 */
package com.pribedex.querygrid.commons.udsmessages;

public class UDSMsgList
{
	/**
	 * The constructor takes an int and narrows it to byte; every listed value is between 0 and
	 * 127, so the cast leaves each one unchanged.
	 */
	public enum UDSMsgListEnum {
		QGC_NULL	(0),

		QGC_SESSION_REQ	(1),
		QGC_SESSION_RESP(2),

		QGC_TARGET_HOSTINFO_MSG		(5),
		QGC_TARGET_NODESINFO_MSG	(6),

		QGC_META_REQ		(10),
		QGC_META_RESP		(11),

		QGC_QUERYSTATS		(19),
		QGC_DATAEXEC_REQ	(20),
		QGC_DATAEXEC_RESP	(21),
		QGC_DATAEXEC_ACK	(22),

		QGC_COMMIT_MSG		(28),

		/**
		 * Declaration order is not numeric order: QGC_DATA_MSG (81) comes before QGC_CONFIG_REQ
		 * (50), so ordinal() does not follow the ID, and getValue is the way to get the ID.
		 */
		QGC_IMPORT_REQ		(31),
		QGC_EXPORT_REQ		(41),
		QGC_DATA_MSG		(81),

		QGC_CONFIG_REQ		(50),
		QGC_CONFIG_RESP		(51),

		QGC_EOF_REQ			(91),
		QGC_EOF_RESP		(92),

		QGC_SUCCESS_MSG		(100),
		QGC_ERROR_MSG		(110),
		QGC_ABORT_MSG		(120),

		/**
		 * 127 is the largest value a Java byte can hold; a value of 128 would become -128 through
		 * the cast in the constructor.
		 */
		QGC_UNKNOWN			(127)
		;

		private byte value;
		UDSMsgListEnum(int value) {
			this.value = (byte) value;
		}
		public byte getValue() {
			return value;
		}

	};


	//---- special values
	public static final byte QGC_NULL	= 0	;								// invalid msg ID

	//---- messages
	public static final byte QGC_SESSION_REQ	= 1	;
	public static final byte QGC_SESSION_RESP	= 2	;

	public static final byte QGC_TARGET_HOSTINFO_MSG	= 5	;
	public static final byte QGC_TARGET_NODESINFO_MSG	= 6	;

	public static final byte QGC_META_REQ	= 10	;
	public static final byte QGC_META_RESP	= 11	;

	public static final byte QGC_QUERYSTATS     = 19  	;
	public static final byte QGC_DATAEXEC_REQ	= 20	;
	public static final byte QGC_DATAEXEC_RESP	= 21	;
	public static final byte QGC_DATAEXEC_ACK	= 22	;

	public static final byte QGC_COMMIT_MSG		= 28	;
	public static final byte QGC_IMPORT_REQ		= 31	;
	public static final byte QGC_EXPORT_REQ		= 41	;

	public static final byte QGC_CONFIG_REQ     	= 50	;
	public static final byte QGC_CONFIG_RESP    	= 51	;

	public static final byte QGC_DATA_MSG	= 81	;

	public static final byte QGC_EOF_REQ	= 91	;
	public static final byte QGC_EOF_RESP	= 92	;

	public static final byte QGC_SUCCESS_MSG	= 100	;
	public static final byte QGC_ERROR_MSG		= 110	;
	public static final byte QGC_ABORT_MSG		= 120	;

	public static final byte QGC_UNKNOWN		= 127	;

}
