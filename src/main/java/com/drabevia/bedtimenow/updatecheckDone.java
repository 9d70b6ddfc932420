/*
 * Callback that UnlockActivity implements, invoked when the update check finds a differing
 * version.
 */
package com.drabevia.bedtimenow;

interface updatecheckDone {
	
	void updateCheckdone();
}
