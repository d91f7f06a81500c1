/*
 * Turns a numeric SSH message code into readable text for log output. It holds no state and offers
 * one static method.
 */
package com.jcraft.jsch;

public final class DebugUtil {
	/**
	 * The private constructor keeps the class from being instantiated, since it only has static
	 * members.
	 */
	private DebugUtil() {
		// Empty
	}
		
	/**
	 * Looks the code up in the switch and appends the number in brackets, so 94 gives
	 * "CHANNEL_DATA [94]" and an unlisted 7 gives "Unknown [7]".
	 */
	public static final String commandToString(int command) {
		String name;
		switch (command) {
		case 1:
			name = "DISCONNECT";
			break;
		case 2:
			name = "IGNORE";
			break;
		case 3:
			name = "UNIMPLEMENTED";
			break;
		case 4:
			name = "DEBUG";
			break;
		case 5:
			name = "SERVICE_REQUEST";
			break;
		case 6:
			name = "SERVICE_ACCEPT";
			break;
		case 20:
			name = "KEXINIT";
			break;
		case 21:
			name = "NEWKEYS";
			break;
		case 30:
			name = "KEXDH_INIT";
			break;
		// In SSH, code 31 means a different message depending on the key exchange method
		// negotiated, so both names are returned.
		case 31:
			name = "KEXDH_REPLY or KEX_DH_GEX_GROUP";
			break;
		case 32:
			name = "KEX_DH_GEX_INIT";
			break;
		case 33:
			name = "KEX_DH_GEX_REPLY";
			break;
		case 34:
			name = "KEX_DH_GEX_REQUEST";
			break;
		case 50:
			name = "USERAUTH_REQUEST";
			break;
		case 51:
			name = "USERAUTH_FAILURE";
			break;
		case 52:
			name = "USERAUTH_SUCCESS";
			break;
		case 53:
			name = "USERAUTH_BANNER";
			break;
		// Code 60 is likewise shared between two authentication messages, so both names are given.
		case 60:
			name = "USERAUTH_INFO_REQUEST or USERAUTH_PK_OK";
			break;
		case 61:
			name = "USERAUTH_INFO_RESPONSE";
			break;
		case 80:
			name = "GLOBAL_REQUEST";
			break;
		case 81:
			name = "REQUEST_SUCCESS";
			break;
		case 82:
			name = "REQUEST_FAILURE";
			break;
		case 90:
			name = "CHANNEL_OPEN";
			break;
		case 91:
			name = "CHANNEL_OPEN_CONFIRMATION";
			break;
		case 92:
			name = "CHANNEL_OPEN_FAILURE";
			break;
		case 93:
			name = "CHANNEL_WINDOW_ADJUST";
			break;
		case 94:
			name = "CHANNEL_DATA";
			break;
		case 95:
			name = "CHANNEL_EXTENDED_DATA";
			break;
		case 96:
			name = "CHANNEL_EOF";
			break;
		case 97:
			name = "CHANNEL_CLOSE";
			break;
		case 98:
			name = "CHANNEL_REQUEST";
			break;
		case 99:
			name = "CHANNEL_SUCCESS";
			break;
		case 100:
			name = "CHANNEL_FAILURE";
			break;
		// Any code not listed above, including negative values, falls through to "Unknown", while
		// its number is still shown.
		default:
			name = "Unknown";
		}
		return name + " [" + command + ']';
	}


}
