/*
 * Turns raw integer error codes into ErrorCode values, and turns selected codes into localized
 * user-facing messages through I18N string resources. fromInt checks the range before calling
 * ErrorCode.from. friendlyMsg returns null for any code it has no message for, including the _LAST
 * unknown marker.
 */
package com.dormerex.cyberlink.logic;

import com.dormerex.cyberlink.R;

class ErrorCodeUtil {

	/**
	 * The ordinal of _LAST is the exclusive upper bound, so _LAST also serves as the unknown
	 * result. For example, -1 or a value equal to _LAST.ordinal() returns _LAST without reaching
	 * ErrorCode.from.
	 */
	public static ErrorCode fromInt(int x) {

		if (x < 0 || x >= ErrorCode._LAST.ordinal()) {
			// Unknown
			return ErrorCode._LAST;
		}

		return ErrorCode.from(x);
	}
	
	/**
	 * Friendly human readable error messages
	 */
	public static String friendlyMsg(ErrorCode ec) {
		// Switching on a null ec throws NullPointerException. Every case returns directly, so only
		// codes not listed here reach the null return after the switch.
		switch (ec) {
		
		case CELLNODE_ALREADY_EXISTS:
			return I18N._T(R.string.communicator_already_exists_on_server);
			
		case CELLNODE_DOESNT_EXIST:
			return I18N._T(R.string.communicator_has_not_been_issued);
			
		case KEY_DOESNT_EXIST:
			return I18N._T(R.string.key_has_not_been_issued);
			
		case SERVER_ERROR:
			return I18N._T(R.string.unexpected_server_side_error);
			
		case VALID_PIN_REQUIRED:
			return I18N._T(R.string.pin_required);

		case PROG_JOB_NOT_FOUND:
			return I18N._T(R.string.programming_job_not_found);
			
		case KEY_ADDITION_DENIED:
			return I18N._T(R.string.key_issue_denied);
			
		case KEY_ALREADY_EXISTS:
			return I18N._T(R.string.key_already_exists_on_server);

		case UNKNOWN_ISSUE_NUMBER:
			return I18N._T(R.string.unknown_issue_number);
			
		case HIGH_SECURITY_BIT_SET:
			return I18N._T(R.string.key_belongs_to_another_database);
			
		case CATALOG_DOESNT_EXIST:
			return I18N._T(R.string.account_does_not_exist_on_server);

		case KEY_TYPE_MISMATCH:
			return I18N._T(R.string.key_type_mismatch);

		case FW_UPDATE_NEEDED:
			return I18N._T(R.string.key_requires_new_firmware);

		case NEW_LOCK_ADD_DENIED:
			return I18N._T(R.string.server_denied_addition_of_new_locks);
			
		case NEED_LOGIN_NUM_4_EVENTS:
			return I18N._T(R.string.login_required);

		case REMOTE_ACCESS_DENIED:
			return I18N._T(R.string.remote_access_is_disallowed_by_server);
			
		// Unlike REMOTE_ACCESS_DENIED, this message tells the user that the server insists on an
		// HTTPS connection.
		case UNSECURE_ACCESS_DENIED:
			return I18N._T(R.string.server_requires_secure_https_connection);
			
		case WEBSTATION_NOT_ENABLED:
			return I18N._T(R.string.server_does_not_allow_web_stations);

		case USBSTATION_NOT_ENABLED:
			return I18N._T(R.string.server_does_not_allow_usb_stations);
			
		case PIN_INPUT_REQUIRED:
			return I18N._T(R.string.user_must_create_new_pin);

		case RETURN_TO_DEDICATED_VAULT:
			return I18N._T(R.string.please_return_key_to_vault);

		case ACTIVE_MISSION_EXISTS:
			return I18N._T(R.string.user_already_has_an_active_mission);
			
		case LOCKLIST_TOO_LARGE:
			return I18N._T(R.string.too_many_locks);

		case NO_OWNER_ISSUE_DENIED:
			return I18N._T(R.string.system_key_cannot_be_used_to_auto_issue_communicator);

		// This is reported as the server not having finished starting, not as the generic
		// server-side error above.
		case GLOBALCATALOG_INSTANCE_NULL:
			return I18N._T(R.string.server_has_not_finished_starting);
			
		}
		
		// No friendly message for this code
		return null;
	}

}
