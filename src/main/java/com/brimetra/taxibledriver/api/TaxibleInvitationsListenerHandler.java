/*
 * One callback that hands the implementer the changed invitations data as a raw HashMap.
 */
package com.brimetra.taxibledriver.api;

import java.util.HashMap;

public interface TaxibleInvitationsListenerHandler {
	void onDataChanged(HashMap data);
}
